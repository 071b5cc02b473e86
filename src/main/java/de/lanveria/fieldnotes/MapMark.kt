package de.lanveria.fieldnotes

// A named pin on the map. cat is the pin's category, id is a UUID (see MapMarkStore).
data class MapMark(val id: String, val name: String, val cat: String, val lat: Double, val lon: Double, val updatedAt: Long)
