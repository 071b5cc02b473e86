/*
 * Builds the app's start screen in Jetpack Compose. StartScreen draws a HeroBanner and a search
 * box, then branches on the search text. Blank text shows a grid of Tile counters and the five
 * most recently updated spots and entries. Any other text shows the searchAll results, which a row
 * of type chips can narrow. Both lists render through HitRow, which, when given a query, uses
 * highlight to show a snippet around the first match with every term marked. Search text and type
 * filter are local remembered state, and every tap is forwarded to a callback supplied by the
 * caller.
 */
package de.lanveria.fieldnotes

import androidx.annotation.DrawableRes
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Locale

// Ausschnitt rund um den ersten Treffer, alle Suchbegriffe farbig hinterlegt
private fun highlight(text: String, query: String): AnnotatedString {
    // The query is split on runs of whitespace and blank pieces are dropped, so a leading space
    // yields no empty term. With no terms at all, first falls back to 0 and the snippet is the
    // plain text start with nothing styled.
    val terms = query.split(Regex("\\s+")).filter { it.isNotBlank() }
    val lower = text.lowercase(Locale.ROOT)
    // Takes the smallest position at which any term occurs in the lowercased text. If no term
    // occurs, the fallback is 0.
    val first = terms.mapNotNull { t ->
        lower.indexOf(t.lowercase(Locale.ROOT)).takeIf { it >= 0 }
    }.minOrNull() ?: 0
    // The snippet begins 30 characters before the first match, clamped at 0. A match at index 100
    // gives start 70 and text 70..179 behind an ellipsis. A match at index 10 gives start 0 and no
    // ellipsis.
    val start = (first - 30).coerceAtLeast(0)
    // At most 110 characters are cut from the text, and the ellipsis adds one more in front.
    // Highlight positions are searched in this finished snippet, so they include that shift.
    val snippet = (if (start > 0) "…" else "") + text.substring(start, (start + 110).coerceAtMost(text.length))
    return buildAnnotatedString {
        append(snippet)
        // Matching is case-insensitive with Locale.ROOT, so results do not depend on the device
        // language.
        val lowerSnippet = snippet.lowercase(Locale.ROOT)
        for (t in terms) {
            var i = lowerSnippet.indexOf(t.lowercase(Locale.ROOT))
            // Marks every occurrence of the term within the snippet, not only the first. Where two
            // different terms overlap, both styles are applied to the shared characters.
            while (i >= 0) {
                addStyle(
                    SpanStyle(color = warmWhite, background = copper.copy(alpha = 0.35f)),
                    i,
                    i + t.length
                )
                // Resumes searching after the end of the current match, so occurrences of one term
                // never overlap. Because blank terms were filtered out, t.length is at least 1, so
                // the loop always advances.
                i = lowerSnippet.indexOf(t.lowercase(Locale.ROOT), i + t.length)
            }
        }
    }
}

/**
 * Renders a rounded, bordered card with title and subtitle on the left and a count on the right.
 * The enabled flag controls both clickability and colours, and a disabled count drops from 22sp to
 * 12sp. Every call in StartScreen passes true.
 */
@Composable
private fun Tile(
    title: String,
    subtitle: String,
    count: String,
    enabled: Boolean,
    modifier: Modifier,
    onClick: () -> Unit,
) {
    Row(
        modifier = modifier
            .clip(RoundedCornerShape(16.dp))
            .background(cardColor)
            .border(1.dp, borderColor, RoundedCornerShape(16.dp))
            .clickable(enabled = enabled, onClick = onClick)
            .padding(14.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The weight lets the text column take all the remaining width, which pins the count to
        // the right edge.
        Column(Modifier.weight(1f)) {
            Text(
                title,
                color = if (enabled) copperLight else secondaryText,
                fontSize = 15.sp,
                fontWeight = FontWeight.Bold
            )
            Text(subtitle, color = secondaryText, fontSize = 11.sp)
        }
        Text(
            count,
            color = if (enabled) copperLight else secondaryText,
            fontSize = if (enabled) 22.sp else 12.sp,
            fontWeight = FontWeight.Bold
        )
    }
}

/**
 * Draws a 205dp rounded image with a darkening gradient and two slogan lines on top. It then emits
 * the modeLine text as a separate sibling, which the caller's layout places after the banner box.
 */
@Composable
fun HeroBanner(
    modeLine: String,
    @DrawableRes image: Int = R.drawable.kopfbild_eichhoernchen,
    imageDescription: String? = "Eichhörnchen",
    line1: String = "Für Naturbeobachter",
    line2: String = "und Creator.",
    // Text unten statt oben, der Verlauf wird zum unteren Rand hin dunkel.
    sloganAtBottom: Boolean = false,
) {
    // Schriftgröße und Zeilenhöhe richten sich nach der Bildschirmbreite.
    val bannerHeight = 205.dp
    val screenWidthDp = LocalConfiguration.current.screenWidthDp
    // The font size steps up with screen width. At 400dp, for example, the second branch applies
    // and gives 32sp.
    val heroTitleFontSize = when {
        screenWidthDp < 380 -> 28.sp
        screenWidthDp < 430 -> 32.sp
        else -> 36.sp
    }
    // The line height uses the same width bands and stays 4sp above the font size in each.
    val heroTitleLineHeight = when {
        screenWidthDp < 380 -> 32.sp
        screenWidthDp < 430 -> 36.sp
        else -> 40.sp
    }
    // Clipping the outer box rounds the cropped image as well as the overlay.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(bannerHeight)
            .clip(RoundedCornerShape(22.dp))
    ) {
        Image(
            painter = painterResource(image),
            contentDescription = imageDescription,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Crop
        )

        // The gradient is declared after the image, so it is drawn on top of it. It darkens the
        // edge where the slogan sits so the light text keeps its contrast.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(
                    Brush.verticalGradient(
                        // sloganAtBottom: oben durchsichtig, unten dunkel.
                        // Sonst oben und unten abgedunkelt, die Mitte bleibt frei.
                        colors = if (sloganAtBottom) listOf(
                            Color.Transparent,
                            Color(0x330D0C0B),
                            Color(0xD90D0C0B)
                        ) else listOf(
                            Color(0xAA0D0C0B),
                            Color.Transparent,
                            Color(0xA00D0C0B)
                        )
                    )
                )
        )

        // The slogan is aligned to the same edge that the gradient darkens in each mode.
        Column(
            modifier = Modifier
                .align(if (sloganAtBottom) Alignment.BottomStart else Alignment.TopStart)
                .padding(horizontal = 18.dp, vertical = 17.dp)
        ) {
            Text(
                text = line1,
                color = warmWhite,
                fontSize = heroTitleFontSize,
                fontWeight = FontWeight.Bold,
                lineHeight = heroTitleLineHeight
            )
            Text(
                text = line2,
                color = copperLight,
                fontSize = heroTitleFontSize,
                fontWeight = FontWeight.Bold,
                lineHeight = heroTitleLineHeight
            )
        }
    }

    Text(
        text = modeLine,
        color = copperLight,
        fontSize = 13.sp,
        fontWeight = FontWeight.Bold,
        letterSpacing = 0.4.sp
    )
}

// ---------- Start ----------

@Composable
fun StartScreen(
    mode: AppMode,
    spots: List<Spot>,
    entries: List<Entry>,
    onSpots: () -> Unit,
    onNotes: () -> Unit,
    onTasks: () -> Unit,
    shoppingCount: Int,
    apptCount: Int,
    onAppts: () -> Unit,
    archiveCount: Int,
    onNotesArchive: () -> Unit,
    orderCount: Int,
    onShopping: () -> Unit,
    onOrders: () -> Unit,
    onAll: () -> Unit,
    lifeCount: Int,
    onLife: () -> Unit,
    onMap: () -> Unit,
    sightingCount: Int,
    onSightings: () -> Unit,
    onOpenHit: (SearchHit) -> Unit,
) {
    // Held with remember only, so the search text and filter last across recompositions but are
    // not saved when the activity is recreated.
    var search by remember { mutableStateOf("") }
    // null means all types. The filter is not reset when the search is cleared, so it still
    // applies to the next search.
    var typeFilter by remember { mutableStateOf<HitType?>(null) }

    HeroBanner(
        modeLine = "Modus: ${mode.title}",
        image = R.drawable.kopfbild_morgennebel,
        imageDescription = "Morgennebel über der Wiese",
        line1 = "Dein Alltag",
        line2 = "an einem Platz.",
        sloganAtBottom = true
    )

    // Start-Suche mit Live-Treffern
    SearchBox(search, { search = it })
    // Whitespace-only input counts as not searching.
    val searching = search.isNotBlank()

    if (!searching) {
        // --- normale Start-Ansicht: Kacheln und neueste Einträge ---
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
            Tile("Spots", "Orte", spots.size.toString(), true, Modifier.weight(1f), onSpots)
            Tile("Sichtungen", "Beobachtungen", sightingCount.toString(), true, Modifier.weight(1f), onSightings)
        }

        // Notes are counted regardless of state, while tasks count only when not done. The other
        // tiles show counts passed in by the caller.
        val noteCount = entries.count { it.kind == EntryKind.NOTE }
        val taskCount = entries.count { it.kind == EntryKind.TASK && !it.done }
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
            Tile("Notizen", "Merkzettel", noteCount.toString(), true, Modifier.weight(1f), onNotes)
            Tile("Aufgaben", "offen", taskCount.toString(), true, Modifier.weight(1f), onTasks)
        }
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
            Tile("Projekte", "Renovieren, Bauen …", lifeCount.toString(), true, Modifier.weight(1f), onLife)
            Tile("Einkauf", "Listen", shoppingCount.toString(), true, Modifier.weight(1f), onShopping)
        }
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
            Tile("Bestellungen", "Einträge", orderCount.toString(), true, Modifier.weight(1f), onOrders)
            Tile("Termine", "anstehend", apptCount.toString(), true, Modifier.weight(1f), onAppts)
        }
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
            Tile("Archiv", "Erledigtes", archiveCount.toString(), true, Modifier.weight(1f), onNotesArchive)
            // The map tile shows a symbol in place of a count.
            Tile("Karte", "Fähnchen setzen", "⌖", true, Modifier.weight(1f), onMap)
        }

        // Neueste Einträge aus allen Bereichen
        val recent = remember(spots, entries) {
            // Spots carry their effective level, while entries get null and so show no level pill
            // or coloured border. Any entry kind other than TASK is labelled as a note. The result
            // is recomputed only when spots or entries change.
            val fromSpots = spots.map { SearchHit(HitType.SPOT, it.id, it.name, it.notes, it.effectiveLevel, it.updatedAt) }
            val fromEntries = entries.map {
                SearchHit(
                    if (it.kind == EntryKind.TASK) HitType.TASK else HitType.NOTE,
                    it.id, it.title, it.body, null, it.updatedAt
                )
            }
            (fromSpots + fromEntries).sortedByDescending { it.updatedAt }
        }

        Text("NEUESTE EINTRÄGE", color = copperLight, fontSize = 12.sp, fontWeight = FontWeight.Bold, letterSpacing = 0.8.sp)
        if (recent.isEmpty()) Card { Text("Noch nichts hier.", color = secondaryText, fontSize = 14.sp) }
        // An empty query makes HitRow show plain text limited to two lines.
        recent.take(5).forEach { HitRow(it, "", onOpenHit) }
        // The link to the full list appears only when more than five items exist, and it shows the
        // total.
        if (recent.size > 5) {
            Text(
                "Komplette Liste ansehen (${recent.size})",
                color = copperLight, fontSize = 14.sp, fontWeight = FontWeight.Bold,
                modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).border(1.dp, borderColor, RoundedCornerShape(12.dp))
                    .clickable { onAll() }.padding(14.dp)
            )
        }
    } else {
        // --- Gesamtsuche über alles ---
        // Filter nach Bereich (Spots, Notizen, Aufgaben)
        var results = remember(search, spots, entries) { searchAll(search, spots, entries) }
        // searchAll reruns only when the search text or the data changes. The type filter is
        // applied afterwards on each recomposition, so switching chips does not repeat the search.
        if (typeFilter != null) results = results.filter { it.type == typeFilter }

        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            // Chip order is fixed, with null first standing for all areas.
            listOf<HitType?>(null, HitType.SPOT, HitType.NOTE, HitType.TASK).forEach { t ->
                val selected = typeFilter == t
                // This when has no else branch and must be exhaustive, so adding a HitType value
                // requires a label here.
                val label = when (t) {
                    null -> "Alle"
                    HitType.SPOT -> "Spots"
                    HitType.NOTE -> "Notizen"
                    HitType.TASK -> "Aufgaben"
                }
                Text(
                    label,
                    color = if (selected) copperLight else secondaryText,
                    fontSize = 12.sp, fontWeight = FontWeight.Bold,
                    modifier = Modifier
                        .clip(RoundedCornerShape(999.dp))
                        .border(if (selected) 1.5.dp else 1.dp, if (selected) copper else borderColor, RoundedCornerShape(999.dp))
                        .clickable { typeFilter = t }
                        .padding(horizontal = 12.dp, vertical = 6.dp)
                )
            }
        }

        // Uses the singular form for exactly one hit.
        Text(
            if (results.size == 1) "1 Treffer" else "${results.size} Treffer",
            color = copperLight,
            fontSize = 12.sp,
            fontWeight = FontWeight.Bold,
            letterSpacing = 0.4.sp
        )
        if (results.isEmpty()) Card { Text("Keine Treffer.", color = secondaryText, fontSize = 14.sp) }
        // All results are rendered with no cap. Passing search makes each row show a highlighted
        // snippet.
        results.forEach { HitRow(it, search, onOpenHit) }
    }
}

// Eine Trefferzeile für alle Bereiche der Gesamtsuche
@Composable
fun HitRow(hit: SearchHit, query: String, onOpen: (SearchHit) -> Unit) {
    val level = hit.level
    // Hits without a level keep the neutral border, and hits with one use that level's colour.
    val levelColor = if (level != null) level.color() else borderColor
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(cardColor)
            .border(1.dp, if (hit.level == null) borderColor else levelColor, RoundedCornerShape(16.dp))
            .clickable { onOpen(hit) }
            .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(3.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                hit.title,
                modifier = Modifier.weight(1f),
                color = copperLight,
                fontSize = 14.sp,
                fontWeight = FontWeight.Bold
            )
            Text(
                hit.type.title,
                modifier = Modifier
                    .clip(RoundedCornerShape(999.dp))
                    .border(1.dp, borderColor, RoundedCornerShape(999.dp))
                    .padding(horizontal = 8.dp, vertical = 2.dp),
                color = secondaryText,
                fontSize = 11.sp,
                fontWeight = FontWeight.Bold
            )
            // The pill appears only for hits that have a level.
            hit.level?.let {
                Box(Modifier.padding(start = 6.dp)) { LevelPill(it) }
            }
        }
        if (hit.text.isNotBlank()) {
            // With no query, the row shows the full text up to two lines. With a query, it shows
            // the highlighted snippet up to three lines.
            if (query.isBlank()) {
                Text(hit.text, color = secondaryText, fontSize = 12.sp, maxLines = 2)
            } else {
                Text(highlight(hit.text, query), color = secondaryText, fontSize = 12.sp, maxLines = 3)
            }
        }
    }
}
