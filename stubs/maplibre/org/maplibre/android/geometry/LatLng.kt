// Stand-in for MapLibre's LatLng. MapLibre is a native map renderer that no JVM host runs; the
// app uses only this coordinate pair and the projection in MapLibreMap.
package org.maplibre.android.geometry

data class LatLng(val latitude: Double, val longitude: Double)
