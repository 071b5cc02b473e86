package de.lanveria.fieldnotes

/**
 * Die Beschreibung einer Erfassungsart als Liste von Feldern.
 */
data class RecordKind(
    val key: String,
    val title: String,
    val addLabel: String,
    val hint: String,
    /** Feld, das den Titel der Zeile trägt. */
    val titleKey: String,
    /** Felder, die jeweils als Zeile darunter erscheinen. */
    val subtitleKeys: List<String>,
    val withProject: Boolean,
    val fields: List<RField>,
)
