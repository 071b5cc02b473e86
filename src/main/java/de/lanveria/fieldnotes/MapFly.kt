package de.lanveria.fieldnotes

// A one-shot request to move the map to a spot. The token defaults to System.nanoTime(), so two requests for the
// same spot still differ.
data class MapFly(val lat: Double, val lon: Double, val zoom: Double, val token: Long = System.nanoTime())
