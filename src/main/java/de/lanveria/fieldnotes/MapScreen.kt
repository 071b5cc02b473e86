/*
 * Shows the main map together with its search, target card, route preview and mark editor. The
 * state is held in remembered variables: target is the chosen spot, mark or place, picked is a
 * tapped free point, start is a chosen route origin, editMark is the mark being edited and route
 * is the last computed route. Taps on the MapView go through the flag overlay's hit test into
 * onTap, which turns them into a target or a picked point. The AndroidView update block then
 * redraws the flags and the route line from that state. Search and routing run on the IO
 * dispatcher and report through message.
 */
package de.lanveria.fieldnotes

import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.maplibre.android.camera.CameraPosition
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.maps.MapView

/** What the map is pointed at: a spot, a mark, a sighting or a found or requested place. */
private class MapTarget(val name: String, val lat: Double, val lon: Double, val routeAllowed: Boolean, val spot: Spot? = null, val mark: MapMark? = null)

/**
 * The map: spots as paws in their level colours, marks as flags by category, address search, a
 * route preview to the chosen target, and the marks' editor. [focus] ("spot:<id>",
 * "sighting:<id>" or NavRequest's "pt:lat|lon|Name") opens it at that item.
 */
@Composable
fun MapScreen(
    spots: List<Spot>, marks: List<MapMark>, sightings: List<Sighting>, focus: String?,
    onSaveMark: (MapMark) -> Unit, onDeleteMark: (MapMark) -> Unit, onOpenSpot: (Spot) -> Unit,
) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    var map by remember { mutableStateOf<MapLibreMap?>(null) }
    /**
     * Computed once from focus. remember has no keys, so later changes to focus or to the lists do
     * not reset the target.
     */
    var target by remember { mutableStateOf(focusTarget(focus, spots, marks, sightings)) }
    var picked by remember { mutableStateOf<LatLng?>(null) }
    var start by remember { mutableStateOf<LatLng?>(null) }
    var editMark by remember { mutableStateOf<MapMark?>(null) }
    var query by remember { mutableStateOf("") }
    var hits by remember { mutableStateOf<List<PlaceHit>>(emptyList()) }
    var message by remember { mutableStateOf<String?>(null) }
    var mode by remember { mutableStateOf(TravelMode.CAR) }
    var route by remember { mutableStateOf<MapRoute?>(null) }
    /**
     * Filled in by the factory so that update can reach both overlay views. While it is null,
     * update returns early.
     */
    val overlays = remember { mutableStateOf<Pair<FlagOverlayView, RouteOverlayView>?>(null) }

    /**
     * Does nothing until getMapAsync has delivered the map. Zoom 14 is one step closer than the 13
     * used for the first camera position.
     */
    fun flyTo(lat: Double, lon: Double) { map?.cameraPosition = CameraPosition(LatLng(lat, lon), 14.0) }
    /**
     * Every new target drops the old route, picked point and message, so nothing from the previous
     * target stays visible.
     */
    fun choose(t: MapTarget) { target = t; route = null; picked = null; message = null; flyTo(t.lat, t.lon) }
    /**
     * The click listener is registered only once, in the factory. rememberUpdatedState makes it
     * call the lambda from the latest composition, with the current spots and marks. The ids
     * matched here are the "spot:" and "mark:" ids that update gives the flag items. Any other
     * hit, or none, falls into the else branch: it makes the tap a picked point and closes the
     * editor.
     */
    val onTap by rememberUpdatedState { id: String?, point: LatLng ->
        val spot = spots.find { "spot:${it.id}" == id }
        val mark = marks.find { "mark:${it.id}" == id }
        when {
            // A spot without coordinates is not matched here. routeAllowed follows canShare, so a
            // spot that may not be shared shows the locked text instead of the route controls.
            spot != null && spot.lat != null && spot.lon != null ->
                choose(MapTarget(spot.name, spot.lat, spot.lon, spot.canShare, spot = spot))
            // A mark with a blank name is shown as "Fähnchen". Marks always allow a route.
            mark != null -> choose(MapTarget(mark.name.ifBlank { "Fähnchen" }, mark.lat, mark.lon, true, mark = mark))
            else -> { picked = point; editMark = null }
        }
    }

    Heading("Karte")
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        OutlinedTextField(query, { query = it }, Modifier.weight(1f), singleLine = true, colors = fieldColors(),
            label = { Text("Adresse oder Ort suchen") })
    }
    SecondaryButton("Suchen") {
        val q = query.trim()
        // A blank or whitespace-only query starts no search.
        if (q.isNotEmpty()) scope.launch {
            message = "Suche läuft …"
            // runCatching turns any exception from the search into the failure branch. An empty
            // hit list counts as success and sets the "Nichts gefunden." message.
            runCatching { withContext(Dispatchers.IO) { FnGeocoder.search(q) } }
                .onSuccess { hits = it; message = if (it.isEmpty()) "Nichts gefunden." else null }
                .onFailure { hits = emptyList(); message = "Die Suche ist nicht möglich. Bitte prüfe dein Internet." }
        }
    }
    /**
     * Choosing a hit clears the list and makes the hit a routable target with no spot or mark
     * attached.
     */
    hits.forEach { h ->
        ListRow(h.name, formatCoords(h.lat, h.lon), "›") { hits = emptyList(); choose(MapTarget(h.name, h.lat, h.lon, true)) }
    }
    message?.let { Text(it, color = secondaryText, fontSize = 13.sp) }

    /**
     * The factory runs once per AndroidView. The update block runs after it and again on every
     * recomposition that reads changed state.
     */
    AndroidView(
        factory = { c ->
            MapView(c).apply {
                val flags = FlagOverlayView(c)
                val line = RouteOverlayView(c)
                // The route line is added first and the flags second. A FrameLayout draws later
                // children on top, so the flags cover the line.
                addView(line, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
                addView(flags, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
                // The map arrives asynchronously. Until then map stays null and flyTo does
                // nothing.
                getMapAsync { m ->
                    flags.map = m; line.map = m
                    // The first camera position uses the target if there is one, else the first
                    // spot with coordinates. With neither, the camera stays where MapView puts it.
                    val first = target?.let { LatLng(it.lat, it.lon) }
                        ?: spots.firstOrNull { it.lat != null && it.lon != null }?.let { LatLng(it.lat!!, it.lon!!) }
                    if (first != null) m.cameraPosition = CameraPosition(first, 13.0)
                    // The tapped coordinate is converted to screen pixels and the overlay is asked
                    // for the id at that pixel. Returning true consumes the click.
                    m.addOnMapClickListener { ll ->
                        val p = m.projection.toScreenLocation(ll)
                        onTap(flags.hit(p.x, p.y), ll)
                        true
                    }
                    map = m
                }
                // Set synchronously inside the factory, so the first update already finds both
                // overlays.
                overlays.value = flags to line
            }
        },
        update = { view ->
            val (flags, line) = overlays.value ?: return@AndroidView
            flags.items = spots.filter { it.lat != null && it.lon != null }.map {
                // Spots become centred dots in their level colour and marks become flags by
                // category. The target gets its own flag only when it is neither a spot nor a
                // mark, since those are already drawn. The picked point is a white dot.
                FlagItem("spot:${it.id}", it.lat!!, it.lon!!, dotBitmap(view.context, it.effectiveLevel.color().toArgb()), center = true)
            } + marks.map { FlagItem("mark:${it.id}", it.lat, it.lon, flagBitmap(view.context, flagColor(it.cat))) } +
                listOfNotNull(
                    target?.takeIf { it.spot == null && it.mark == null }?.let { FlagItem("target", it.lat, it.lon, flagBitmap(view.context, copperLight.toArgb())) },
                    picked?.let { FlagItem("picked", it.latitude, it.longitude, dotBitmap(view.context, warmWhite.toArgb()), center = true) },
                )
            line.route = route
        },
        modifier = Modifier.fillMaxWidth().height(360.dp).clip(RoundedCornerShape(14.dp)),
    )
    Text("Tippe auf einen Spot oder ein Fähnchen für die Route, oder auf eine freie Stelle für ein neues Fähnchen.",
        color = secondaryText, fontSize = 12.sp)

    picked?.let { p ->
        Card {
            Text("Gewählter Punkt: ${formatCoords(p.latitude, p.longitude)}", color = warmWhite, fontSize = 14.sp)
            PrimaryButton("Fähnchen setzen") {
                // Builds a new mark with an id from MapMarkStore.newId(), an empty name and the
                // VISITED category. isNew is then true, because no existing mark has that id.
                editMark = MapMark(MapMarkStore(ctx).newId(), "", MarkCat.VISITED.key, p.latitude, p.longitude, 0L)
                picked = null
            }
            // The route is dropped because it was computed from a different origin.
            SecondaryButton("Als Startpunkt der Route") { start = p; picked = null; route = null }
        }
    }
    start?.let { s ->
        Text("Startpunkt: ${formatCoords(s.latitude, s.longitude)}", color = secondaryText, fontSize = 12.sp)
    }

    /**
     * Saving or deleting clears the target, so the card cannot go on showing the mark as it was
     * before.
     */
    editMark?.let { m -> MarkEditor(m, isNew = marks.none { it.id == m.id }, onSave = { onSaveMark(it); editMark = null; target = null },
        onDelete = { onDeleteMark(it); editMark = null; target = null }, onCancel = { editMark = null }) }

    /**
     * The target card is hidden while the editor is open.
     */
    target?.takeIf { editMark == null }?.let { t ->
        Card {
            Text(t.name, color = copperLight, fontSize = 16.sp, fontWeight = FontWeight.Bold)
            t.spot?.let { s -> LevelPill(s.effectiveLevel); SecondaryButton("Spot öffnen") { onOpenSpot(s) } }
            t.mark?.let { m -> SecondaryButton("Fähnchen bearbeiten") { editMark = m } }
            if (!t.routeAllowed) {
                Text("Gesperrt: keine Route und keine anderen Karten-Apps für diesen Ort.", color = secondaryText, fontSize = 12.sp)
            } else {
                // Labels are mapped back to modes with first, so they must be distinct. Changing
                // the mode drops the route computed for the old one.
                ChipRow(TravelMode.entries.map { it.label }, mode.label) { l -> mode = TravelMode.entries.first { it.label == l }; route = null }
                PrimaryButton("Route anzeigen") {
                    // Read when the button is pressed. A chosen start point wins over the device's
                    // last known location.
                    val origin = start ?: lastKnownLocation(ctx)
                    if (origin == null) {
                        message = "Kein Standort bekannt. Tippe auf die Karte und wähle „Als Startpunkt der Route“."
                        return@PrimaryButton
                    }
                    scope.launch {
                        message = "Route wird berechnet …"
                        // The route request's result decides the outcome: success stores the
                        // route, failure shows its message or the fallback text.
                        withContext(Dispatchers.IO) { requestRouteMode(mode, origin, LatLng(t.lat, t.lon)) }
                            .onSuccess { route = it; message = null }
                            .onFailure { route = null; message = it.message ?: "Keine Route gefunden." }
                    }
                }
                // Example: 12345 m and 4000 s give "12,3 km · 1 Std. 7 Min.", followed by the mode
                // label.
                route?.let { r ->
                    Text("%s · %s (%s)".format(formatKm(r.distanceMeters), formatMinutes(r.durationSeconds), mode.label),
                        color = warmWhite, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                }
                // The origin may be null here when neither a start point nor a last known location
                // exists.
                SecondaryButton("In Google Maps öffnen") { openGoogleMapsRoute(ctx, t.lat, t.lon, mode, start ?: lastKnownLocation(ctx)) }
            }
        }
    }
}

/**
 * The edit state is keyed on the mark's id, so opening another mark resets the name and category.
 * An unknown category key falls back to VISITED, and the name is trimmed on save.
 */
@Composable
private fun MarkEditor(initial: MapMark, isNew: Boolean, onSave: (MapMark) -> Unit, onDelete: (MapMark) -> Unit, onCancel: () -> Unit) {
    var name by remember(initial.id) { mutableStateOf(initial.name) }
    var cat by remember(initial.id) { mutableStateOf(MarkCat.fromKey(initial.cat) ?: MarkCat.VISITED) }
    Card {
        Label(if (isNew) "Neues Fähnchen" else "Fähnchen")
        OutlinedTextField(name, { name = it }, Modifier.fillMaxWidth(), singleLine = true, colors = fieldColors(),
            label = { Text("Name des Fähnchens") })
        ChipRow(MarkCat.entries.map { it.label }, cat.label) { l -> cat = MarkCat.entries.first { it.label == l } }
        PrimaryButton("Fähnchen speichern") { onSave(initial.copy(name = name.trim(), cat = cat.key)) }
        SecondaryButton("Abbrechen", onCancel)
        if (!isNew) DeleteButton("Fähnchen löschen", "Das Fähnchen wird von der Karte entfernt.") { onDelete(initial) }
    }
}

/**
 * Only the text after the first colon is taken as the id. Example: "pt:52.5|13.4|Hütte" gives the
 * target Hütte at 52.5, 13.4. Without a name it is called "Ziel", and an unparsable latitude or
 * longitude gives null. Spots need coordinates to match. Sightings take their point from
 * sightingPoint, and their route is allowed unless sightingLocked is true. Any other prefix gives
 * null.
 */
private fun focusTarget(focus: String?, spots: List<Spot>, marks: List<MapMark>, sightings: List<Sighting>): MapTarget? {
    val key = focus ?: return null
    val id = key.substringAfter(':')
    return when {
        key.startsWith("pt:") -> id.split('|').let { p ->
            val lat = p.getOrNull(0)?.toDoubleOrNull(); val lon = p.getOrNull(1)?.toDoubleOrNull()
            if (lat != null && lon != null) MapTarget(p.getOrNull(2).orEmpty().ifBlank { "Ziel" }, lat, lon, true) else null
        }
        key.startsWith("spot:") -> spots.find { it.id == id && it.lat != null && it.lon != null }
            ?.let { MapTarget(it.name, it.lat!!, it.lon!!, it.canShare, spot = it) }
        key.startsWith("sighting:") -> sightings.find { it.id == id }?.let { s ->
            sightingPoint(s, spots, marks)?.let { (lat, lon) -> MapTarget(s.species, lat, lon, !sightingLocked(s, spots)) }
        }
        else -> null
    }
}

/**
 * Locale.GERMANY gives a decimal comma: 1234.0 m becomes "1,2 km".
 */
private fun formatKm(m: Double): String = String.format(Locale.GERMANY, "%.1f km", m / 1000.0)

/**
 * Rounds to whole minutes first. 90 s gives 1.5, which rounds to 2, so "2 Min.". 3590 s gives
 * 59.83, which rounds to 60, so "1 Std. 0 Min.".
 */
private fun formatMinutes(s: Double): String {
    val min = Math.round(s / 60.0)
    return if (min < 60) "$min Min." else "${min / 60} Std. ${min % 60} Min."
}
