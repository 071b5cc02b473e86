package de.lanveria.fieldnotes

import org.maplibre.android.geometry.LatLng

// A route: its total distance and duration and the points of its line.
data class MapRoute(val distanceMeters: Double, val durationSeconds: Double, val points: List<LatLng>)
