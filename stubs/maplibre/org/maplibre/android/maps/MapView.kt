// Stand-in for MapLibre's MapView. MapLibre renders map tiles with native OpenGL code that no JVM
// host runs; this plain view draws a flat background with a grid instead of tiles and keeps the
// camera, so overlays placed by the projection, taps and long presses on the map work as on a device.
package org.maplibre.android.maps

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PointF
import android.view.MotionEvent
import android.view.ViewConfiguration
import android.widget.FrameLayout
import kotlin.math.hypot

fun interface OnMapReadyCallback {
    fun onMapReady(map: MapLibreMap)
}

class MapView(context: Context) : FrameLayout(context) {
    private val map = MapLibreMap(this)
    private val grid = Paint().apply { color = Color.rgb(0x4E, 0x5E, 0x44); strokeWidth = 1f }
    private var down: PointF? = null
    private var last: PointF? = null

    init {
        setWillNotDraw(false)
        setBackgroundColor(Color.rgb(0x3B, 0x4A, 0x33))
    }

    fun getMapAsync(callback: OnMapReadyCallback) = callback.onMapReady(map)

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val step = 48f * resources.displayMetrics.density
        var x = 0f
        while (x < width) { canvas.drawLine(x, 0f, x, height.toFloat(), grid); x += step }
        var y = 0f
        while (y < height) { canvas.drawLine(0f, y, width.toFloat(), y, grid); y += step }
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        map.cameraMoved()
    }

    /**
     * A short touch is a click on the map, one held past the long-press timeout a long click; a
     * longer move drags the map along.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        val p = PointF(event.x, event.y)
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> { down = p; last = p }
            MotionEvent.ACTION_MOVE -> last?.let { l -> map.panBy(p.x - l.x, p.y - l.y); last = p }
            MotionEvent.ACTION_UP -> {
                val start = down
                if (start != null && hypot(p.x - start.x, p.y - start.y) < 12f * resources.displayMetrics.density) {
                    val point = map.projection.fromScreenLocation(p)
                    if (event.eventTime - event.downTime >= ViewConfiguration.getLongPressTimeout()) map.longClick(point) else map.click(point)
                }
                down = null; last = null
            }
        }
        return true
    }
}
