/*
 * Holds one map position, an id and a category string; equality compares all four values.
 */
package de.lanveria.fieldnotes

data class MapPoint(val id: String, val lat: Double, val lon: Double, val cat: String)
