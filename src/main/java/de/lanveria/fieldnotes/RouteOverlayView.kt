/*
 * Draws a route on top of a MapLibre map and moves a small car along it. Both `map` and `route`
 * must be set before anything is drawn. Each frame projects the route's coordinates to screen
 * points, strokes a dark halo and then the line, places the car by time along the segments, and
 * then schedules the next frame. The animation keeps itself going only while at least two points
 * project.
 */
package de.lanveria.fieldnotes

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PointF
import android.os.SystemClock
import android.view.View
import org.maplibre.android.maps.MapLibreMap
import kotlin.math.atan2

/**
 * Zeichnet die Route über die Karte und lässt ein kleines Auto an ihr
 * entlangfahren. Neu gezeichnet wird alle 70 ms (≈14×/s), damit die
 * Animation flüssig läuft.
 */
internal class RouteOverlayView(context: android.content.Context) : View(context) {
    /**
     * This property has no setter logic, so assigning it does not trigger a redraw.
     */
    var map: MapLibreMap? = null
    var route: MapRoute? = null
        set(v) { field = v; invalidate() }

    /**
     * Multiplies dp sizes into pixels, so at density 3 the line is 15 px wide.
     */
    private val d = resources.displayMetrics.density

    private val linePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = android.graphics.Color.rgb(0xD1, 0x9A, 0x70)
        style = Paint.Style.STROKE
        strokeWidth = 5f * d
        strokeCap = Paint.Cap.ROUND
        strokeJoin = Paint.Join.ROUND
    }
    /**
     * The halo is 9 dp wide under a 5 dp line, which leaves a 2 dp dark edge on each side.
     */
    private val haloPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = android.graphics.Color.argb(170, 0x0D, 0x0C, 0x0B)
        style = Paint.Style.STROKE
        strokeWidth = 9f * d
        strokeCap = Paint.Cap.ROUND
        strokeJoin = Paint.Join.ROUND
    }
    private val carPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = android.graphics.Color.rgb(0xB8, 0x79, 0x4F)
        style = Paint.Style.FILL
    }
    private val winPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = android.graphics.Color.rgb(0xF4, 0xF0, 0xEB)
        style = Paint.Style.FILL
    }
    private val tirePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = android.graphics.Color.rgb(0x15, 0x13, 0x11)
        style = Paint.Style.FILL
    }

    /**
     * These are reused every frame so `onDraw` does not allocate them.
     */
    private val p = Path()
    private val pts = mutableListOf<PointF>()

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val r = route ?: return
        val m = map ?: return
        pts.clear()
        r.points.forEach { ll ->
            runCatching { m.projection.toScreenLocation(ll) }.getOrNull()?.let { pts.add(it) }
        }
        // This return also skips `postInvalidateDelayed`, so the animation stops until something
        // else invalidates the view.
        if (pts.size < 2) return

        p.reset()
        p.moveTo(pts.first().x, pts.first().y)
        for (i in 1 until pts.size) p.lineTo(pts[i].x, pts[i].y)
        canvas.drawPath(p, haloPaint)
        canvas.drawPath(p, linePaint)

        // Auto entlang der Route fahren (ein voller Umlauf in ~7 s)
        val t = (SystemClock.elapsedRealtime() % 7000L) / 7000f
        // Spreads `t` over the segments. With 5 points and t = 0.5, f = 2.0, idx = 2 and w = 0.
        val f = t * (pts.size - 1)
        // Keeps idx + 1 a valid index.
        val idx = f.toInt().coerceAtMost(pts.size - 2)
        val w = f - idx
        val a = pts[idx]; val b = pts[idx + 1]
        val cx = a.x + (b.x - a.x) * w
        val cy = a.y + (b.y - a.y) * w
        // The heading is in screen coordinates, where y points down, so the rotation follows the
        // drawn segment.
        val ang = Math.toDegrees(atan2((b.y - a.y).toDouble(), (b.x - a.x).toDouble())).toFloat()

        // `save` and `restore` limit the rotation to the car.
        canvas.save()
        canvas.rotate(ang, cx, cy)
        // The body is 16 × 8 dp, centred on the interpolated point.
        val bw = 8f * d; val bh = 4f * d
        canvas.drawRoundRect(cx - bw, cy - bh, cx + bw, cy + bh, 3f * d, 3f * d, carPaint)       // Karosserie
        canvas.drawRoundRect(cx - 2f * d, cy - 3f * d, cx + 4f * d, cy + 2f * d, 2f * d, 2f * d, winPaint) // Scheiben
        canvas.drawCircle(cx - 5f * d, cy + bh, 1.7f * d, tirePaint)                                     // Rad
        canvas.drawCircle(cx + 5f * d, cy + bh, 1.7f * d, tirePaint)                                     // Rad
        canvas.restore()

        postInvalidateDelayed(70)   // ≈14 Bilder/s für flüssige Bewegung
    }
}
