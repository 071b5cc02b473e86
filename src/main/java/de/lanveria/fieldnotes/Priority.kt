package de.lanveria.fieldnotes

/**
 * Priorität mit Anzeigetitel.
 */
enum class Priority(val title: String) {
    LOW("Niedrig"),
    NORMAL("Normal"),
    HIGH("Hoch");

    /**
     * Matching is exact and case-sensitive, so "high" yields NORMAL, not HIGH.
     */
    companion object {
        /** Key als String → Priorität; unbekannt/leer ⇒ Normal. */
        fun fromKey(key: String?): Priority = entries.firstOrNull { it.name == key } ?: NORMAL
    }
}
