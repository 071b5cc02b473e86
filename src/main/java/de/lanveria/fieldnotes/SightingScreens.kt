/*
 * Shows sightings as a searchable list, a per-species summary or a map, and edits a single
 * sighting. SightingList filters every sighting against search tokens, then renders whichever of
 * three modes the chip row selected. Both screens resolve a place the same way: a matching spot
 * first, then a map mark. Coordinates, used for map points and the show-on-map button, go through
 * coordsOf. SightingEditor keeps each field as its own remembered state, seeded from the initial
 * sighting, and validates only when saving, handing onSave a copy of the initial sighting.
 */
package de.lanveria.fieldnotes

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.TextButton
import androidx.compose.material3.LocalTextStyle
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.maplibre.android.geometry.LatLng

/**
 * Returns the spot name when spotId matches, otherwise the mark name, otherwise an empty string,
 * so a sighting with both ids is labelled by its spot.
 */
private fun placeLabel(s: Sighting, spots: List<Spot>, marks: List<MapMark>): String =
    spots.find { it.id == s.spotId }?.name ?: marks.find { it.id == s.markId }?.name ?: ""

@Composable
fun SightingList(
    sightings: List<Sighting>, spots: List<Spot>, marks: List<MapMark>,
    onAdd: () -> Unit, onOpen: (Sighting) -> Unit,
) {
    // The mode strings must equal the chip labels exactly, because the branches below compare
    // against these literals.
    var query by remember { mutableStateOf("") }
    var mode by remember { mutableStateOf("Sichtungen") } // "Sichtungen", "Meine Arten", "Karte"
    Heading("Sichtungen")
    PrimaryButton("＋ Neue Sichtung", onAdd)
    ChipRow(listOf("Sichtungen", "Meine Arten", "Karte"), mode) { mode = it }
    SearchBoxWith("Art, Ort oder Notiz suchen", query) { query = it }
    val tokens = searchTokens(query)
    // If searchTokens yields no tokens, all() on an empty list is true and every sighting passes;
    // otherwise each token must occur in the folded text of species, behavior, notes and place.
    fun hit(s: Sighting): Boolean {
        val hay = foldForSearch(
            listOf(s.species, s.behavior, s.notes, placeLabel(s, spots, marks)).joinToString(" ")
        )
        return tokens.all { it in hay }
    }
    // All three modes work on this filtered list, so a query also narrows the map and the species
    // summary.
    val list = sightings.filter(::hit)
    if (mode == "Sichtungen") {
        // Distinguishes "no sightings at all" from "none match the query" by checking the
        // unfiltered list.
        if (list.isEmpty()) {
            Card {
                Text(
                    if (sightings.isEmpty()) "Noch keine Sichtung. Halte fest, was du beobachtet hast."
                    else "Nichts gefunden.",
                    color = secondaryText, fontSize = 13.sp,
                )
            }
        }
        list.forEach { s ->
            val place = placeLabel(s, spots, marks)
            // Blank parts are dropped before joining; for example a time of "07:30", a count of 3
            // and a place gives the date text, then ", 07:30 Uhr · 3× · place". A count of 1 adds
            // nothing.
            val meta = listOf(
                formatDate(s.date) + if (s.time.isNotBlank()) ", ${s.time} Uhr" else "",
                if (s.count > 1) "${s.count}×" else "",
                place, s.behavior,
            ).filter { it.isNotBlank() }.joinToString(" · ")
            // The trailing "geschützt" marker appears whenever detectSpecies finds anything in the
            // species text.
            ListRow(
                title = s.species, subtitle = meta,
                trailing = if (detectSpecies(s.species).isNotEmpty()) "geschützt" else "›",
            ) { onOpen(s) }
        }
    } else if (mode == "Karte") {
        // Sightings without resolvable coordinates are silently left off the map; each point
        // carries the sighting id so a tap can find it again.
        val points = list.mapNotNull { s ->
            coordsOf(spots, marks, s)?.let { (lat, lon) -> MapPoint(s.id, lat, lon, "sighting") }
        }
        Text(
            if (points.isEmpty())
                "Noch keine Sichtung mit Ort. Beim Anlegen oder Ändern kannst du den Ort auf der Karte wählen."
            else "${points.size} Sichtungen mit Ort. Ein Tipp auf ein Fähnchen öffnet die Sichtung.",
            color = secondaryText, fontSize = 12.sp,
        )
        // The tapped id is looked up in the full sightings list; an id with no match does nothing.
        SimpleMap(points, height = 300.dp, onTap = { id ->
            sightings.find { it.id == id }?.let(onOpen)
        })
    } else {
        // Gruppiert nach Art, alphabetisch sortiert.
        val groups = list.groupBy { foldForSearch(it.species.trim()) }
            .values.sortedBy { it.first().species.lowercase() }
        // Groups are keyed by the folded, trimmed species, so spellings that foldForSearch maps
        // alike share one group; the title shows the first entry's spelling.
        if (groups.isEmpty()) Card { Text("Erfasse Sichtungen, dann baut sich hier dein Artenbuch auf.", color = secondaryText, fontSize = 13.sp) }
        Text("${groups.size} verschiedene Arten", color = copperLight, fontSize = 12.sp, fontWeight = FontWeight.Bold)
        groups.forEach { g ->
            val latest = g.maxByOrNull { it.date + it.time }
            val species = g.first().species
            // A tap copies the species into the search box and switches back to the list, which
            // then shows every sighting whose searchable text contains those tokens, not only this
            // exact species.
            ListRow(
                title = species,
                subtitle = "${g.size}× gesehen, zuletzt ${latest?.date?.let(::formatDate) ?: ""}",
                trailing = if (detectSpecies(g.first().species).isNotEmpty()) "geschützt" else "",
            ) { query = species; mode = "Sichtungen" }
        }
    }
}

/** Der Kartenpunkt einer Sichtung, wie coordsOf ihn findet; null ohne Ort. */
fun sightingPoint(s: Sighting, spots: List<Spot>, marks: List<MapMark>): Pair<Double, Double>? = coordsOf(spots, marks, s)

/** Eine geschützte Art oder ein gesperrter Spot: die Sichtung wird nur grob gezeigt, ohne Route. */
fun sightingLocked(s: Sighting, spots: List<Spot>): Boolean =
    detectSpecies(s.species).isNotEmpty() || spots.find { it.id == s.spotId }?.effectiveLevel == ProtectionLevel.LOCKED

/** Koordinaten für die Karte: reine Sichtungskoordinaten zuerst, dann Spot-, dann Fähnchenort. */
private fun coordsOf(
    spots: List<Spot>, marks: List<MapMark>, s: Sighting,
): Pair<Double, Double>? {
    // The sighting's own coordinates win; a spot counts only when both its lat and lon are set,
    // otherwise the mark is tried next.
    if (s.lat != null && s.lon != null) return s.lat to s.lon
    // The return inside let is a non-local return from coordsOf, because let is inline.
    spots.find { it.id == s.spotId }?.let { sp ->
        if (sp.lat != null && sp.lon != null) return sp.lat to sp.lon
    }
    marks.find { it.id == s.markId }?.let { return it.lat to it.lon }
    return null
}

@Composable
private fun SearchBoxWith(hint: String, query: String, onQuery: (String) -> Unit) {
    // The clear button appears only for a non-empty query; dictation passes the current query and
    // the spoken text to appendSpoken.
    OutlinedTextField(
        value = query, onValueChange = onQuery, modifier = Modifier.fillMaxWidth(),
        placeholder = { Text(hint, color = secondaryText, fontSize = 14.sp) },
        trailingIcon = {
            Row(verticalAlignment = Alignment.CenterVertically) {
                if (query.isNotEmpty()) Text("✕", modifier = Modifier.clickable { onQuery("") }.padding(8.dp),
                    color = copperLight, fontSize = 18.sp)
                DictationButton { onQuery(appendSpoken(query, it)) }
            }
        },
        singleLine = true, colors = fieldColors(),
    )
}

@Composable
fun SightingEditor(
    initial: Sighting, isNew: Boolean,
    spots: List<Spot>, marks: List<MapMark>,
    onSave: (Sighting) -> Unit,
    onDelete: (Sighting) -> Unit,
    onCancel: () -> Unit,
    /** Zeigt eine bereits gespeicherte Sichtung auf der großen Karte. */
    onShowOnMap: ((Sighting) -> Unit)? = null,
) {
    // The remember calls have no keys, so every field keeps its edited value across recompositions
    // and is not reset if a different initial arrives later.
    var species by remember { mutableStateOf(initial.species) }
    var date by remember { mutableStateOf(formatDate(initial.date)) }
    // Splits the stored time at ':'; with no colon both parts become empty, for example "07:30"
    // gives "07" and "30", and "" gives "" and "".
    var hour by remember { mutableStateOf(initial.time.substringBefore(":", "")) }
    var minute by remember { mutableStateOf(initial.time.substringAfter(":", "")) }
    val minuteFocus = remember { FocusRequester() }
    var count by remember { mutableStateOf(initial.count.toString()) }
    var behavior by remember { mutableStateOf(initial.behavior) }
    var spotId by remember { mutableStateOf(initial.spotId) }
    var markId by remember { mutableStateOf(initial.markId) }
    var notes by remember { mutableStateOf(initial.notes) }
    var lat by remember { mutableStateOf(initial.lat) }
    var lon by remember { mutableStateOf(initial.lon) }
    // The map starts centred on the saved coordinates at zoom 13; only "Mein Standort" changes
    // flyTo afterwards.
    var flyTo by remember { mutableStateOf(
        if (initial.lat != null && initial.lon != null) MapFly(initial.lat, initial.lon, 13.0) else null)
    }
    var error by remember { mutableStateOf<String?>(null) }
    val requestLocation = rememberLocationRequester { error = it }
    // Vorschläge aus geschützten und häufigen Arten.
    val q = species.trim()
    // Both sides are folded before matching, duplicates between the two lists are removed, an
    // exact case-insensitive match is excluded so the chips vanish once a name is fully typed, and
    // at most 8 are kept.
    val suggestions = if (q.isBlank()) emptyList<String>()
    else {
        val fq = foldForSearch(q)
        (protectedSpecies.map { it.name } + commonSpecies).distinct()
            .filter { foldForSearch(it).contains(fq) && !it.equals(q, true) }
            .take(8)
    }
    val protected = detectSpecies(species)
    val spotOptions = listOf("Kein Ort") + spots.map { "Spot: ${it.name}" } +
        marks.map { "Karte: ${it.name}" }
    // The selected place chip is rebuilt from the ids each time, using the same labels as
    // spotOptions; a spot again wins over a mark.
    val place = spots.find { it.id == spotId }?.let { "Spot: ${it.name}" }
        ?: marks.find { it.id == markId }?.let { "Karte: ${it.name}" }
        ?: "Kein Ort"

    TextButton(onClick = onCancel) { Text("‹ Fieldnotes") }
    Heading(if (isNew) "Neue Sichtung" else "Sichtung")
    // The button reads the saved initial sighting, not the edited fields, so unsaved changes to
    // place or species do not affect it.
    if (!isNew && onShowOnMap != null &&
        sightingPoint(initial, spots, marks) != null) {
        val coarse = sightingLocked(initial, spots)
        SecondaryButton(
            if (coarse) "Auf der Karte zeigen" else "Auf der Karte zeigen und Route berechnen"
        ) { onShowOnMap(initial) }
    }

    OutlinedTextField(value = species,
        onValueChange = { species = it; error = null },
        modifier = Modifier.fillMaxWidth(),
        label = { Text("z.B. Rotkehlchen, Buchfink …") },
        trailingIcon = { DictationButton { species = appendSpoken(species, it) } },
        singleLine = true, colors = fieldColors())
    if (suggestions.isNotEmpty()) {
        ChipRow(suggestions, selected = "") { species = it }
    } else if (species.isBlank()) {
        Label("Häufige Arten")
        ChipRow(commonSpecies.take(14), selected = "") { species = it }
    }
    if (protected.isNotEmpty()) {
        Card {
            Text("Geschützte Art (${protected.joinToString(", ")}): Ein gewählter Spot wird beim Speichern automatisch gesperrt. Die Sichtung wird nie geteilt oder veröffentlicht.",
                color = warmWhite, fontSize = 13.sp)
        }
    }

    DateField("Datum", date) { date = it; error = null }
    Label("Uhrzeit (optional)")
    // The hour keeps only digits, capped at two, so typing "123" leaves "12"; reaching two digits
    // moves focus to the minute field.
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically) {
        // Stunde: springt ins Minutenfeld, sobald zwei Ziffern stehen.
        OutlinedTextField(hour,
            onValueChange = { hour = it.filter(Char::isDigit).take(2); error = null
                if (hour.length == 2) minuteFocus.requestFocus() },
            modifier = Modifier.width(84.dp), singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
            textStyle = LocalTextStyle.current.copy(textAlign = TextAlign.Center),
            label = { Text("HH") }, colors = fieldColors())
        Text(":", color = warmWhite, fontSize = 22.sp, fontWeight = FontWeight.Bold)
        // Same digit filter as the hour, but with no further jump; minuteFocus is attached here.
        OutlinedTextField(minute,
            onValueChange = { minute = it.filter(Char::isDigit).take(2); error = null },
            modifier = Modifier.width(84.dp).focusRequester(minuteFocus), singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
            textStyle = LocalTextStyle.current.copy(textAlign = TextAlign.Center),
            label = { Text("MM") }, colors = fieldColors())
        Text("Uhr", color = secondaryText, fontSize = 14.sp)
    }
    // Digits only, at most four, so toIntOrNull cannot overflow and the largest count is 9999.
    OutlinedTextField(count,
        onValueChange = { count = it.filter(Char::isDigit).take(4); error = null },
        modifier = Modifier.width(140.dp), singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
        label = { Text("Anzahl") }, colors = fieldColors())

    Label("Verhalten")
    // Tapping the selected behavior again clears it to an empty string.
    ChipRow(sightingBehaviors, behavior) { behavior = if (behavior == it) "" else it }

    Label("Ort")
    if (spots.isEmpty() && marks.isEmpty()) {
        Text("Lege einen Spot an oder setze ein Fähnchen auf der Karte, um ihn hier zu wählen.",
            color = secondaryText, fontSize = 12.sp)
    }
    // Both ids are cleared first, then resolved by label; "Kein Ort" matches neither and leaves
    // both null. With duplicate names, find takes the first.
    ChipRow(spotOptions, place) { p ->
        spotId = null; markId = null
        spotId = spots.find { "Spot: ${it.name}" == p }?.id
        if (spotId == null) markId = marks.find { "Karte: ${it.name}" == p }?.id
    }
    Label("Ort auf der Karte (optional)")
    Text("Lange auf die Karte drücken setzt den Ort der Sichtung. Oder tippe auf „Mein Standort“.",
        color = secondaryText, fontSize = 12.sp)
    // This map shows only the picked marker, not other points; a pick overwrites lat and lon.
    SimpleMap(points = emptyList(),
        picked = if (lat != null && lon != null) LatLng(lat!!, lon!!) else null,
        height = 300.dp, fly = flyTo,
        onPick = { lat = it.latitude; lon = it.longitude; error = null })
    SecondaryButton("Mein Standort verwenden") {
        // The device location replaces the picked point and flies there at zoom 15.
        requestLocation { p ->
            lat = p.latitude; lon = p.longitude
            flyTo = MapFly(p.latitude, p.longitude, 15.0)
            error = null
        }
    }
    if (lat != null && lon != null) {
        // String.format uses the default locale, so the decimal separator follows the device
        // settings.
        Text("Gewählter Ort: %.5f, %.5f".format(lat, lon), color = warmWhite, fontSize = 13.sp)
        // Clearing the coordinates leaves flyTo untouched, so the map view does not move.
        SecondaryButton("Ort von der Karte entfernen") { lat = null; lon = null }
    }

    OutlinedTextField(value = notes, onValueChange = { notes = it },
        modifier = Modifier.fillMaxWidth().height(110.dp),
        label = { Text("Notizen: Wetter, Verhalten, Besonderes …") },
        trailingIcon = { DictationButton { notes = appendSpoken(notes, it) } },
        colors = fieldColors())

    error?.let { Text(it, color = errorColor, fontSize = 13.sp) }

    PrimaryButton("Speichern") {
        // Checks run in order: species, date, time, count; the first failure sets error and
        // nothing is saved.
        val iso = parseDeDate(date.trim())
        val h = hour.toIntOrNull(); val m = minute.toIntOrNull()
        // Blank parts count as zero: hour "7" with a blank minute is valid and saves "07:00", a
        // blank hour with minute "5" saves "00:05", and hour "24" fails. Because input is filtered
        // to digits, a null parse only comes from a blank field.
        val badTime = when {
            hour.isBlank() && minute.isBlank() -> false
            (h != null || hour.isBlank()) && (m != null || minute.isBlank()) && (h ?: 0) in 0..23 && (m ?: 0) in 0..59 -> false
            else -> true
        }
        val n = count.toIntOrNull()
        when {
            species.isBlank() -> error = "Bitte eine Art eingeben."
            iso == null -> error = "Bitte das Datum so eingeben: 05.12.2026."
            badTime -> error = "Bitte die Uhrzeit prüfen: Stunden 0 bis 23, Minuten 0 bis 59."
            n == null || n < 1 -> error = "Die Anzahl muss mindestens 1 sein."
            else -> {
                // Zero-pads both parts, so "7" and "5" become "07:05"; a fully blank time is
                // stored as an empty string.
                val tm = if (hour.isBlank() && minute.isBlank()) "" else "%02d:%02d".format(h ?: 0, m ?: 0)
                // copy keeps the initial id and any fields not listed; species and notes are
                // trimmed, behavior is stored as selected.
                onSave(
                    initial.copy(
                        species = species.trim(), date = iso, time = tm,
                        count = n, behavior = behavior,
                        spotId = spotId, markId = markId,
                        notes = notes.trim(),
                        lat = lat, lon = lon,
                    )
                )
            }
        }
    }
    // Deleting is offered only for sightings that already exist.
    if (!isNew) DeleteButton("Sichtung löschen", "Die Sichtung wird endgültig gelöscht.") { onDelete(initial) }
}
