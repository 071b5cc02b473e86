package de.lanveria.fieldnotes

/** Ein einzelner Eintrag: Werte zum Bezeichner nach seiner Art. */
data class Rec(
    val id: String,
    val kind: String,
    val values: Map<String, String>,
    val projectId: String?,
    val updatedAt: Long,
)
