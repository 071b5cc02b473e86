package de.lanveria.fieldnotes

/** Projekt-Status = Produktionsphase. Der Enum-`name` ist der Key. */
enum class ProjectStatus(val title: String) {
    /**
     * Renaming an entry changes its key, so previously stored keys fall back to PLANNING.
     */
    PLANNING("Planung"),
    SHOOTING("Dreh"),
    EDITING("Schnitt"),
    READY("Bereit"),
    PUBLISHED("Veröffentlicht");

    companion object {
        /** Key als String → Status; unbekannt/leer ⇒ Planung. */
        fun fromKey(key: String?): ProjectStatus = entries.firstOrNull { it.name == key } ?: PLANNING
    }
}
