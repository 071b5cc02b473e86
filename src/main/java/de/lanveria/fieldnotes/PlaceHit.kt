/*
 * Holds a place name with its latitude and longitude as a value.
 */
package de.lanveria.fieldnotes

data class PlaceHit(
    val name: String,
    val lat: Double,
    val lon: Double,
)
