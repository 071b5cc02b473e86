/*
 * Draws marker bitmaps over a MapLibre map at screen points projected from each item's
 * coordinates, and picks the marker nearest a touch. Setting items redraws; without a map, drawing
 * and hit testing do nothing.
 */
package de.lanveria.fieldnotes

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.PointF
import android.view.View
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.maps.MapLibreMap
import kotlin.math.hypot

@SuppressLint("ViewConstructor")
internal class FlagOverlayView(context: Context) : View(context) {
    var map: MapLibreMap? = null
    var items: List<FlagItem> = emptyList()
        set(value) {
            field = value
            invalidate()
        }

    private val density = resources.displayMetrics.density

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val map = map ?: return
        for (item in items) {
            // Items whose projection throws are skipped instead of aborting the whole draw.
            val point: PointF = runCatching { map.projection.toScreenLocation(LatLng(item.lat, item.lon)) }.getOrNull() ?: continue
            if (item.center) {
                canvas.drawBitmap(item.bmp, point.x - item.bmp.width / 2f, point.y - item.bmp.height / 2f, null)
            } else {
                canvas.drawBitmap(item.bmp, point.x, point.y - item.bmp.height, null)
            }
        }
    }

    fun hit(x: Float, y: Float): String? {
        val map = map ?: return null
        var id: String? = null
        var bestDistance = Float.MAX_VALUE
        // The touch radius is 40 dp, for example 100 px at density 2.5; the closest marker inside
        // it wins.
        val radius = 40f * density
        items.forEach { item ->
            val point = runCatching { map.projection.toScreenLocation(LatLng(item.lat, item.lon)) }.getOrNull() ?: return@forEach
            // Non-centered bitmaps extend up and right from the point, so their middle is
            // measured: a 48x64 bitmap at (200, 300) is tested at (224, 268).
            val dragX = if (item.center) point.x else point.x + item.bmp.width / 2f
            val dragY = if (item.center) point.y else point.y - item.bmp.height / 2f
            val distance = hypot(dragX - x, dragY - y)
            if (distance < radius && distance < bestDistance) {
                id = item.id
                bestDistance = distance
            }
        }
        return id
    }
}
