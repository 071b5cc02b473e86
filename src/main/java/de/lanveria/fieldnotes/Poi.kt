/*
 * Named point with coordinates and a meters value, compared by all four fields.
 */
package de.lanveria.fieldnotes

data class Poi(
    val name: String,
    val lat: Double,
    val lon: Double,
    val meters: Double,
)
