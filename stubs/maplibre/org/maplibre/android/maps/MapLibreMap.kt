// Stand-in for MapLibre's MapLibreMap (see MapView): the camera, the Web Mercator projection
// between coordinates and view pixels, and the click, long-click and camera listeners.
package org.maplibre.android.maps

import android.graphics.PointF
import kotlin.math.PI
import kotlin.math.atan
import kotlin.math.exp
import kotlin.math.ln
import kotlin.math.pow
import kotlin.math.tan
import org.maplibre.android.camera.CameraPosition
import org.maplibre.android.geometry.LatLng

/**
 * Keeps the camera as only a target and a zoom, calls the click, long-click and camera-move
 * listeners at once from the setter and the touch handling, and projects with plain Web Mercator;
 * unlike MapLibre, whose camera also has a bearing and a tilt that its projection takes into
 * account, a rotated or tilted view cannot occur here.
 */
class MapLibreMap internal constructor(private val view: MapView) {
    fun interface OnMapClickListener {
        fun onMapClick(point: LatLng): Boolean
    }

    fun interface OnMapLongClickListener {
        fun onMapLongClick(point: LatLng): Boolean
    }

    fun interface OnCameraMoveListener {
        fun onCameraMove()
    }

    private val clickListeners = mutableListOf<OnMapClickListener>()
    private val longClickListeners = mutableListOf<OnMapLongClickListener>()
    private val moveListeners = mutableListOf<OnCameraMoveListener>()

    var cameraPosition: CameraPosition = CameraPosition(LatLng(51.16, 10.45), 5.0)
        set(value) {
            field = CameraPosition(value.target ?: field.target, value.zoom)
            cameraMoved()
        }

    val projection = Projection()

    fun addOnMapClickListener(listener: OnMapClickListener) { clickListeners += listener }
    fun addOnMapLongClickListener(listener: OnMapLongClickListener) { longClickListeners += listener }
    fun addOnCameraMoveListener(listener: OnCameraMoveListener) { moveListeners += listener }

    internal fun click(point: LatLng) { clickListeners.any { it.onMapClick(point) } }
    internal fun longClick(point: LatLng) { longClickListeners.any { it.onMapLongClick(point) } }

    internal fun panBy(dx: Float, dy: Float) {
        val center = projection.toScreenLocation(cameraPosition.target!!)
        cameraPosition = CameraPosition(projection.fromScreenLocation(PointF(center.x - dx, center.y - dy)), cameraPosition.zoom)
    }

    internal fun cameraMoved() {
        view.invalidate()
        moveListeners.forEach { it.onCameraMove() }
        for (i in 0 until view.childCount) view.getChildAt(i).invalidate()
    }

    /** Web Mercator with 256 px tiles per zoom level, scaled by the screen density. */
    inner class Projection {
        private fun worldSize() = 256.0 * view.resources.displayMetrics.density * 2.0.pow(cameraPosition.zoom)
        private fun worldX(lon: Double) = (lon + 180.0) / 360.0 * worldSize()
        private fun worldY(lat: Double): Double {
            val r = Math.toRadians(lat.coerceIn(-85.0511, 85.0511))
            return (1.0 - ln(tan(r) + 1.0 / kotlin.math.cos(r)) / PI) / 2.0 * worldSize()
        }

        fun toScreenLocation(point: LatLng): PointF {
            val c = cameraPosition.target!!
            return PointF(
                (worldX(point.longitude) - worldX(c.longitude) + view.width / 2.0).toFloat(),
                (worldY(point.latitude) - worldY(c.latitude) + view.height / 2.0).toFloat(),
            )
        }

        fun fromScreenLocation(point: PointF): LatLng {
            val c = cameraPosition.target!!
            val x = worldX(c.longitude) + point.x - view.width / 2.0
            val y = worldY(c.latitude) + point.y - view.height / 2.0
            val lon = x / worldSize() * 360.0 - 180.0
            val lat = Math.toDegrees(2.0 * atan(exp(PI * (1.0 - 2.0 * y / worldSize()))) - PI / 2.0)
            return LatLng(lat, lon)
        }
    }
}
