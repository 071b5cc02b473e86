/*
 * Provides a compact map composable and the bitmap helpers that both it and MapScreen draw with.
 * SimpleMap hosts a MapView with one flag overlay, and each update rebuilds the overlay's items
 * from points plus the picked marker. Taps are hit-tested against that overlay, long presses
 * report a coordinate, and fly moves the camera whenever it changes. flagColor, flagBitmap and
 * dotBitmap turn a category or a colour into bitmaps scaled by screen density.
 */
package de.lanveria.fieldnotes

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import org.maplibre.android.camera.CameraPosition
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.maps.MapView

/**
 * Id of the picked marker. Taps that hit this id are filtered out, so tapping the marker never
 * reaches onTap.
 */
private const val PICKED_ID = "\u0000picked"

/**
 * A small map: the points as flags (a tap on one hands its id to [onTap]), the [picked] point as a
 * round marker, and a long press picks a point through [onPick]. [fly] moves the camera.
 */
@Composable
fun SimpleMap(
    points: List<MapPoint>,
    picked: LatLng? = null,
    height: Dp,
    fly: MapFly? = null,
    onTap: (String) -> Unit = {},
    onPick: ((LatLng) -> Unit)? = null,
) {
    // The listeners are registered only once, in the factory. These updated states let them call
    // the latest onTap and onPick.
    val tap by rememberUpdatedState(onTap)
    val pick by rememberUpdatedState(onPick)
    var map by remember { mutableStateOf<MapLibreMap?>(null) }
    // Runs once the map has arrived and again whenever fly changes. Keys are compared with equals,
    // so a fly equal to the previous one does not move the camera again.
    LaunchedEffect(map, fly) {
        val m = map ?: return@LaunchedEffect
        fly?.let { m.cameraPosition = CameraPosition(LatLng(it.lat, it.lon), it.zoom) }
    }
    AndroidView(
        factory = { c ->
            MapView(c).apply {
                val overlay = FlagOverlayView(c)
                addView(overlay, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
                getMapAsync { m ->
                    overlay.map = m
                    // The start position uses fly, else picked, else the mean of all points. For
                    // example, points at 50, 8 and 52, 10 give 51, 9. Zoom is fly's zoom,
                    // otherwise 12.
                    val start = fly?.let { LatLng(it.lat, it.lon) } ?: picked
                        ?: points.takeIf { it.isNotEmpty() }?.let { ps -> LatLng(ps.map { it.lat }.average(), ps.map { it.lon }.average()) }
                    if (start != null) m.cameraPosition = CameraPosition(start, fly?.zoom ?: 12.0)
                    m.addOnMapClickListener { ll ->
                        val p = m.projection.toScreenLocation(ll)
                        // A hit that returns null, such as a tap on empty map, calls nothing.
                        overlay.hit(p.x, p.y)?.takeIf { it != PICKED_ID }?.let { tap(it) }
                        true
                    }
                    // Returns true even when no onPick was given, so long presses are always
                    // consumed.
                    m.addOnMapLongClickListener { ll -> pick?.invoke(ll); true }
                    map = m
                }
            }
        },
        update = { view ->
            val overlay = view.getChildAt(0) as FlagOverlayView
            overlay.items = points.map { FlagItem(it.id, it.lat, it.lon, flagBitmap(view.context, flagColor(it.cat))) } +
                listOfNotNull(picked?.let { FlagItem(PICKED_ID, it.latitude, it.longitude, dotBitmap(view.context, copper.toArgb()), center = true) })
        },
        modifier = Modifier.fillMaxWidth().height(height).clip(RoundedCornerShape(14.dp)),
    )
}

/** Flag colour by category: a mark's own colour, a spot's level colour, else copper. */
internal fun flagColor(cat: String): Int =
    MarkCat.fromKey(cat)?.argb
        ?: ProtectionLevel.entries.firstOrNull { it.name == cat }?.color()?.toArgb()
        ?: android.graphics.Color.rgb(0xC4, 0x7A, 0x3D)

/** A plain flag: a dark pole with a filled pennant, anchored at the pole's foot. */
internal fun flagBitmap(context: Context, color: Int): Bitmap {
    // All sizes are in dp times density. At density 2.0 the flag is 36 by 52 pixels, with its foot
    // at the bottom edge.
    val d = context.resources.displayMetrics.density
    val bmp = Bitmap.createBitmap((18 * d).toInt(), (26 * d).toInt(), Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bmp)
    // The pole is 2.5 dp wide and runs the full height in a fixed dark colour.
    canvas.drawRect(0f, 0f, 2.5f * d, 26 * d, Paint().apply { this.color = android.graphics.Color.rgb(0x15, 0x13, 0x11) })
    // The pennant starts at the pole's right edge, fills the remaining width and covers the top 11
    // dp.
    canvas.drawRect(2.5f * d, 0f, 18 * d, 11 * d, Paint().apply { this.color = color })
    return bmp
}

/** A round marker, drawn centred on its point. */
internal fun dotBitmap(context: Context, color: Int): Bitmap {
    // An 18 dp square holding a circle of radius 8 dp at its centre, which leaves a 1 dp margin.
    // Unlike the flag's rectangles, the circle is drawn with anti-aliasing.
    val d = context.resources.displayMetrics.density
    val bmp = Bitmap.createBitmap((18 * d).toInt(), (18 * d).toInt(), Bitmap.Config.ARGB_8888)
    Canvas(bmp).drawCircle(9 * d, 9 * d, 8 * d, Paint(Paint.ANTI_ALIAS_FLAG).apply { this.color = color })
    return bmp
}
