/*
 * Shows spots, notes and tasks together in one list that can be searched and filtered. SearchBox
 * is a stateless text field that reports every change, clear or dictation result through onQuery.
 * AllEntriesScreen holds the query and type-filter state and turns spots and entries into one list
 * of SearchHit. The list comes from that merged set when the query is blank, or from searchAll
 * otherwise. It is then filtered by type and shown with a count, an empty-state card and one
 * HitRow per hit.
 */
package de.lanveria.fieldnotes

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Search input with dictation and a clear button. */
@Composable
fun SearchBox(query: String, onQuery: (String) -> Unit) {
    OutlinedTextField(
        value = query,
        onValueChange = onQuery,
        modifier = Modifier.fillMaxWidth(),
        placeholder = { Text("Suchen") },
        trailingIcon = {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The clear button appears only while there is text, and tapping it sends an empty
                // string through onQuery.
                if (query.isNotEmpty()) {
                    Text("✕", fontSize = 18.sp, color = copperLight,
                        modifier = Modifier.clickable { onQuery("") }.padding(8.dp))
                }
                // The spoken text is combined with the current query by appendSpoken, and the
                // result goes back through onQuery, so the caller keeps owning the text.
                DictationButton({ onQuery(appendSpoken(query, it)) })
            }
        },
        singleLine = true,
        colors = fieldColors(),
    )
}

/** All entries — spots, notes and tasks — in one searchable, filterable list. */
@Composable
fun AllEntriesScreen(
    spots: List<Spot>,
    entries: List<Entry>,
    onBack: () -> Unit,
    onOpenHit: (SearchHit) -> Unit,
) {
    var query by remember { mutableStateOf("") }
    var type by remember { mutableStateOf<HitType?>(null) }

    // This is recomputed only when spots or entries change. Spots carry effectiveLevel, while
    // entries get a null level. An entry of kind TASK becomes a TASK hit and every other kind
    // becomes a NOTE. The list is ordered newest updatedAt first.
    val allHits = remember(spots, entries) {
        val s = spots.map { SearchHit(HitType.SPOT, it.id, it.name, it.notes, it.effectiveLevel, it.updatedAt) }
        val e = entries.map {
            SearchHit(
                if (it.kind == EntryKind.TASK) HitType.TASK else HitType.NOTE,
                it.id, it.title, it.body, null, it.updatedAt,
            )
        }
        (s + e).sortedByDescending { it.updatedAt }
    }

    TextButton(onClick = onBack) { Text("← Zurück") }
    Heading("Alle Einträge")
    SearchBox(query) { query = it }
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
        // The null option means no type filter and is labelled "Alle".
        val opts = listOf(null, HitType.SPOT, HitType.NOTE, HitType.TASK)
        opts.forEach { t ->
            val active = type == t
            val label = when (t) { null -> "Alle"; HitType.SPOT -> "Spots"; HitType.NOTE -> "Notizen"; HitType.TASK -> "Aufgaben" }
            Text(
                label,
                fontSize = 12.sp,
                fontWeight = FontWeight.Bold,
                color = if (active) copperLight else secondaryText,
                modifier = Modifier.clip(androidx.compose.foundation.shape.RoundedCornerShape(999.dp))
                    .border(if (active) 1.5.dp else 1.dp, if (active) copper else borderColor, androidx.compose.foundation.shape.RoundedCornerShape(999.dp))
                    .clickable { type = t }
                    .padding(horizontal = 12.dp, vertical = 6.dp),
            )
        }
    }

    // A blank or whitespace-only query shows the full merged list. The type filter applies to
    // either source, so choosing NOTE keeps only NOTE hits.
    val hits = (if (query.isBlank()) allHits else remember(query, spots, entries) { searchAll(query, spots, entries) })
        .filter { type == null || it.type == type }

    // Only a count of exactly one uses the singular, so zero shows "0 Einträge".
    Text("${if (hits.size == 1) "1 Eintrag" else "${hits.size} Einträge"}", fontSize = 12.sp, fontWeight = FontWeight.Bold, color = copperLight)
    // With a blank query the message says there are no entries yet, even when the list is empty
    // only because of the type filter.
    if (hits.isEmpty()) Card {
        Text(if (query.isBlank()) "Noch keine Einträge." else "Nichts gefunden. Probiere weniger oder andere Wörter.",
            fontSize = 13.sp, color = secondaryText)
    }
    hits.forEach { HitRow(it, query, onOpenHit) }
}
