/*
 * Defines the two entry kinds with their German singular and plural labels.
 */
package de.lanveria.fieldnotes

enum class EntryKind(val title: String, val plural: String) {
    NOTE("Notiz", "Notizen"),
    TASK("Aufgabe", "Aufgaben");

    companion object {
        /**
         * Unknown, empty or null keys fall back to NOTE.
         */
        fun fromKey(key: String?): EntryKind =
            entries.firstOrNull { it.name == key } ?: NOTE
    }
}
