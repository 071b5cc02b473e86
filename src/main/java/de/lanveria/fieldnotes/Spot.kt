package de.lanveria.fieldnotes

/**
 * Ein Fundort mit Schutzstufe und optionaler Position.
 */
data class Spot(
    val id: String,
    val name: String,
    val notes: String,
    val level: ProtectionLevel,
    val breedingSite: Boolean,
    val createdAt: Long,
    val updatedAt: Long,
    // Optionale Koordinaten; place: Ortsname, leer = kein Ort.
    val lat: Double? = null,
    val lon: Double? = null,
    val place: String = "",
) {
    /** Brutplätze sind immer gesperrt, unabhängig von der eingestellten Stufe. */
    val effectiveLevel: ProtectionLevel get() = if (breedingSite) ProtectionLevel.LOCKED else level

    /**
     * Breeding sites are never shareable, because effectiveLevel forces them to LOCKED.
     */
    val canShare: Boolean get() = effectiveLevel != ProtectionLevel.LOCKED
}
