package de.lanveria.fieldnotes

/**
 * Eine Beobachtung: Art, Zeitpunkt, Anzahl und Verhalten, optional an einem Spot, einem
 * Kartenfähnchen oder eigenen Koordinaten.
 */
data class Sighting(
    val id: String,
    val species: String,
    val date: String,
    val time: String,
    val count: Int,
    val behavior: String,
    val spotId: String?,
    val markId: String?,
    val notes: String,
    val updatedAt: Long,
    val lat: Double? = null,
    val lon: Double? = null,
)
