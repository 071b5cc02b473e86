package de.lanveria.fieldnotes

/**
 * Ein Feld einer Aufnahme-Art: wie es erfasst wird, wie es beschriftet ist und
 * unter welcher Bedingung es gezeigt wird.
 */
data class RField(
    /** Bezeichner, unter dem der Wert gespeichert wird. */
    val key: String,
    /** Beschriftung im Formular. */
    val label: String,
    val type: FieldType = FieldType.TEXT,
    /** Die zur Wahl stehenden Werte. */
    val choices: List<String> = emptyList(),
    /** Bedingung: Feld erscheint nur, wenn ein anderer Wert darin liegt. */
    val whenKey: String = "",
    val whenIn: List<String> = emptyList(),
    /** Zweite Bedingung (UND): Feld erscheint nur, wenn auch dieser Wert darin liegt. */
    val when2Key: String = "",
    val when2In: List<String> = emptyList(),
)
