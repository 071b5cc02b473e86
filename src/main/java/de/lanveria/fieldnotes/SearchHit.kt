package de.lanveria.fieldnotes

/** Ein Treffer in der globalen Suche. */
data class SearchHit(
    val type: HitType,
    val id: String,
    val title: String,
    val text: String,
    val level: ProtectionLevel?,
    val updatedAt: Long
)
