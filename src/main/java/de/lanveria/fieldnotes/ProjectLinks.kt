/*
 * Shows a project's links to species, spots and sightings in Compose, and adds new ones through a
 * search panel. Each stored ProjectLink (type, ref, label) is looked up against the current spots
 * and sightings to get a title, a map reference, route coordinates and a lock state. Every add and
 * remove goes through the shared SnapshotStateList, and addLink keeps each type-and-ref pair
 * unique. A route first tries a navigation intent and falls back to a geo: intent.
 */
package de.lanveria.fieldnotes

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Any type other than "spot" or "sighting" is tagged as a species, including unexpected values.
 */
private fun typeTag(type: String) = when (type) {
    "spot" -> "Spot"
    "sighting" -> "Sichtung"
    else -> "Tierart"
}

/** Route: Google Maps Navigation vorziehen, sonst eine geo:-Navigationsauswahl. */
private fun openRoute(context: Context, lat: Double, lon: Double) {
    // FLAG_ACTIVITY_NEW_TASK is required because the context from LocalContext need not be an
    // Activity.
    val nav = Intent(Intent.ACTION_VIEW, Uri.parse("google.navigation:q=$lat,$lon"))
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    val geo = Intent(Intent.ACTION_VIEW, Uri.parse("geo:$lat,$lon?q=$lat,$lon"))
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    // If no app handles the navigation URI, startActivity throws and the geo: intent is tried
    // instead; if that fails too, the failure is swallowed and nothing opens.
    runCatching { context.startActivity(nav) }
        .onFailure { runCatching { context.startActivity(geo) } }
}

@Composable
private fun ItemBox(content: @Composable () -> Unit) {
    // clip comes before background so the fill follows the rounded corners, and the border uses
    // the same 14 dp shape.
    Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(Color(0xFF1B1613))
        .border(1.dp, borderColor, RoundedCornerShape(14.dp)).padding(10.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        content()
    }
}

private fun addLink(list: SnapshotStateList<ProjectLink>, type: String, ref: String, label: String) {
    // Duplicates are judged by an exact match of type and ref only, so the label of an existing
    // link is never replaced; the comparison is not folded.
    if (list.none { it.type == type && it.ref == ref }) list.add(ProjectLink(type, ref, label))
}

private fun sightingLabel(sg: Sighting) = "${sg.species} · ${formatDate(sg.date)}"

/** Eine Tierart steht an einem Spot, wenn der Name in Spot-Name oder Notiz vorkommt. */
private fun spotMatchesSpecies(spot: Spot, species: String): Boolean {
    // Name and notes are joined with a space so a match cannot span the end of the name and the
    // start of the notes; the test is a substring check on the folded text.
    val haystack = foldForSearch("${spot.name} ${spot.notes}")
    return haystack.contains(foldForSearch(species))
}

/** Abschnitt „Verknüpfungen“ mit Suche zum Hinzufügen. */
@Composable
fun ProjectLinksSection(
    links: SnapshotStateList<ProjectLink>,
    spots: List<Spot>, sightings: List<Sighting>,
    onShowOnMap: (String) -> Unit,
) {
    val context = LocalContext.current
    var showAdd by remember { mutableStateOf(false) }
    var query by remember { mutableStateOf("") }
    Label("Verknüpfungen")
    Text("Verbinde Tierarten, Spots und Sichtungen mit diesem Projekt. Von dort kommst du direkt zur Karte und zur Route.", color = secondaryText, fontSize = 12.sp)

    if (links.isEmpty()) Text("Noch nichts verknüpft.", color = secondaryText, fontSize = 13.sp)

    // Iterates a copy so each row is built from one snapshot, even though click handlers below add
    // to and remove from links.
    links.toList().forEach { link ->
        val spot = if (link.type == "spot") spots.firstOrNull { it.id == link.ref } else null
        // Lookups are by id; a deleted spot or sighting yields null, and the title then falls back
        // to the stored label.
        val sighting = if (link.type == "sighting") sightings.firstOrNull { it.id == link.ref } else null
        // The spot a sighting belongs to, used for the level pill, the lock check and fallback
        // coordinates.
        val sightingSpot = sighting?.let { sg -> spots.firstOrNull { it.id == sg.spotId } }
        val title = when (link.type) {
            "spot" -> spot?.name ?: "${link.label} (nicht mehr vorhanden)"
            "sighting" -> sighting?.let { sightingLabel(it) } ?: "${link.label} (nicht mehr vorhanden)"
            else -> link.ref
        }
        // Route-Ziel, falls eine konkrete Position bekannt ist.
        val coords = when {
            // The first complete pair wins: the spot's own, then the sighting's, then its spot's.
            // A sighting without coordinates whose spot has them routes to that spot.
            spot?.lat != null && spot.lon != null -> spot.lat to spot.lon
            sighting?.lat != null && sighting.lon != null -> sighting.lat to sighting.lon
            sightingSpot?.lat != null && sightingSpot.lon != null -> sightingSpot.lat to sightingSpot.lon
            else -> null
        }
        // A link is locked if its spot is LOCKED or sightingLocked says so. Locking hides only the
        // route button; the in-app map button stays.
        val lockedHere = (spot ?: sightingSpot)?.effectiveLevel == ProtectionLevel.LOCKED ||
            (sighting != null && sightingLocked(sighting, spots))
        // A spot gets a map reference only if it has a latitude, while a sighting always gets one.
        // Species links and missing entries get null, so they show no map button.
        val sightingRef = when {
            spot != null && spot.lat != null -> "spot:${spot.id}"
            sighting != null -> "sighting:${sighting.id}"
            else -> null
        }

        ItemBox {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text(title, color = warmWhite, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                    Text(typeTag(link.type), color = copperLight, fontSize = 12.sp)
                }
                // Removes by equality with the stored link, not by position.
                Text("✕", modifier = Modifier.clickable { links.remove(link) }.padding(10.dp), color = secondaryText, fontSize = 16.sp)
            }
            (spot ?: sightingSpot)?.let { LevelPill(it.effectiveLevel) }

            // Tierart → passende Spots und Sichtungen dieser App.
            if (link.type == "species") {
                // Sightings must match the species name exactly after folding, but spots match by
                // substring (see spotMatchesSpecies), so the two counts use different rules.
                val matchingSightings = sightings.count { foldForSearch(it.species) == foldForSearch(link.ref) }
                val matchingSpots = spots.count { spotMatchesSpecies(it, link.ref) }
                Text("$matchingSightings Sichtungen und $matchingSpots Spots mit diesem Namen in deiner App.", color = secondaryText, fontSize = 12.sp)
                if (matchingSightings + matchingSpots > 0) {
                    // Adds one link per matching sighting and spot; addLink skips any that are
                    // already linked.
                    TextButton(onClick = {
                        sightings.filter { foldForSearch(it.species) == foldForSearch(link.ref) }
                            .forEach { addLink(links, "sighting", it.id, sightingLabel(it)) }
                        spots.filter { spotMatchesSpecies(it, link.ref) }
                            .forEach { addLink(links, "spot", it.id, it.name) }
                    }) { Text("→ Passende anzeigen") }
                }
            }

            // Aktionen.
            Row {
                if (sightingRef != null) TextButton(onClick = { onShowOnMap(sightingRef) }) { Text("Auf Karte") }
                if (coords != null && !lockedHere) TextButton(onClick = { openRoute(context, coords.first, coords.second) }) { Text("Route") }
            }
            if (lockedHere) Text("Gesperrt: keine Route und keine Weitergabe an andere Apps, nur die Karte in dieser App.", color = secondaryText, fontSize = 12.sp)
        }
    }

    // showAdd toggles between the add button and the search panel.
    if (!showAdd) SecondaryButton("＋ Verknüpfung hinzufügen") { showAdd = true }
    else {
        OutlinedTextField(
            value = query, onValueChange = { query = it }, modifier = Modifier.fillMaxWidth(),
            label = { Text("Suchbegriff") },
            trailingIcon = { DictationButton { query = appendSpoken(query, it) } },
            singleLine = true,
            colors = fieldColors(),
        )
        // With no tokens, only a hint is shown and no lists are filtered.
        val terms = searchTokens(query)
        if (terms.isEmpty()) {
            Text("Tippe oder diktiere einen Suchbegriff. Gesucht wird in Tierarten, Spots und Sichtungen.", color = secondaryText, fontSize = 12.sp)
        } else {
            // Species candidates are the protected species names plus commonSpecies, with
            // duplicates removed.
            val allSpecies = (protectedSpecies.map { it.name } + commonSpecies).distinct()
            // Every term must occur somewhere in the folded, space-joined fields, in any order. So
            // one term can match the name and another the notes.
            fun hit(vararg fields: String?) = terms.all { foldForSearch(fields.joinToString(" ")).contains(it) }
            // Each result group is capped at six entries.
            val speciesHits = allSpecies.filter { hit(it) }.take(6)
            val spotHits = spots.filter { hit(it.name, it.notes, it.place) }.take(6)
            val sightingHits = sightings.filter { hit(it.species, it.notes, it.behavior) }.take(6)

            // Rows that are already linked are disabled and show a check mark instead of the tag.
            @Composable
            fun ResultRow(tag: String, title: String, added: Boolean, onAdd: () -> Unit) {
                Row(
                    Modifier.fillMaxWidth().clickable(enabled = !added, onClick = onAdd).padding(vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(title, Modifier.weight(1f), color = if (added) secondaryText else warmWhite, fontSize = 14.sp)
                    Text(if (added) "✓ verknüpft" else tag, color = copperLight, fontSize = 12.sp)
                }
            }
            speciesHits.forEach { s -> ResultRow("Tierart", s, links.any { it.type == "species" && it.ref == s }) { addLink(links, "species", s, s) } }
            spotHits.forEach { s -> ResultRow("Spot", s.name, links.any { it.type == "spot" && it.ref == s.id }) { addLink(links, "spot", s.id, s.name) } }
            sightingHits.forEach { s -> ResultRow("Sichtung", sightingLabel(s), links.any { it.type == "sighting" && it.ref == s.id }) { addLink(links, "sighting", s.id, sightingLabel(s)) } }

            // Freier Name als Tierart, falls er nicht genau unter den Treffern ist (z. B. diktierte Tiere).
            val free = query.trim()
            // Free text is offered as a new species only if it is at least 3 characters after
            // trimming and no species hit equals it when folded. The "already linked" test on the
            // next line also compares folded text, while addLink compares exactly.
            if (free.length >= 3 && speciesHits.none { foldForSearch(it) == foldForSearch(free) }) {
                ResultRow("Tierart", "＋ „$free“ als Tierart", links.any { it.type == "species" && foldForSearch(it.ref) == foldForSearch(free) }) { addLink(links, "species", free, free) }
            }
            // Shown only when all three groups are empty; the free-text row can still appear above
            // it.
            if (sightingHits.isEmpty() && spotHits.isEmpty() && speciesHits.isEmpty()) Text("Nichts gefunden.", color = secondaryText, fontSize = 12.sp)
        }
        // Closing the panel also clears the query, so reopening starts with no results.
        SecondaryButton("Fertig") { showAdd = false; query = "" }
    }
}
