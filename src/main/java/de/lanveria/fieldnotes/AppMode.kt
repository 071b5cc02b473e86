/*
 * Defines the two app modes with a stored key plus a German title and description for display.
 * fromKey turns a stored key back into a mode.
 */
package de.lanveria.fieldnotes

enum class AppMode(
    val key: String,
    val title: String,
    val description: String
) {
    NOTES(
        key = "notes",
        title = "Notizen",
        description = "Spots, Sichtungen, Notizen und Aufgaben für alle, die draußen unterwegs sind."
    ),
    CREATOR(
        key = "creator",
        title = "Creator",
        description = "Zusätzlich Ideen, Drehplan, Skript und Rohmaterial für deine Videos."
    );

    companion object {
        /**
         * Matching is exact and case-sensitive, so "notes" gives NOTES, while "Notes" or null
         * gives null.
         */
        fun fromKey(key: String?): AppMode? = values().firstOrNull { it.key == key }
    }
}
