/*
 * Workflow stages of an idea, each with a German title.
 */
package de.lanveria.fieldnotes

enum class IdeaStatus(val title: String) {
    IDEA("Idee"),
    PLANNED("Geplant"),
    IN_PROGRESS("In Arbeit"),
    DONE("Fertig"),
    PUBLISHED("Veröffentlicht");

    companion object {
        /**
         * The name match is exact and case-sensitive, and null or unknown keys yield IDEA.
         */
        fun fromKey(key: String?): IdeaStatus = entries.firstOrNull { it.name == key } ?: IDEA
    }
}
