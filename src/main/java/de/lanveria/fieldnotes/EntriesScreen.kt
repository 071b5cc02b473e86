/*
 * Two composables drive the notes and tasks screens: EntryList draws the heading, an add button,
 * an empty-state card, an optional category filter and one clickable row per entry, and
 * EntryEditor holds the form for creating or editing one entry. Neither stores entries; data comes
 * in as parameters and every user action goes back out through the caller's callbacks. The editor
 * keeps each field in remembered state seeded from the passed entry, checks title and date on
 * save, and only then calls onSave.
 */
package de.lanveria.fieldnotes

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun EntryList(
    kind: EntryKind,
    entries: List<Entry>,
    onAdd: () -> Unit,
    onOpen: (Entry) -> Unit,
    onToggle: (Entry, Boolean) -> Unit,
    projects: List<VideoProject> = emptyList()
) {
    // Kategorien als Filter-Chips zeigen, sobald es Notizen gibt, die eine tragen.
    var filter by remember { mutableStateOf("Alle") }

    Text(kind.plural, color = warmWhite, fontSize = 22.sp, fontWeight = FontWeight.Bold)

    Button(
        onClick = onAdd,
        modifier = Modifier.fillMaxWidth(),
        colors = androidx.compose.material3.ButtonDefaults.buttonColors(
            containerColor = copper, contentColor = Color(0xFF1A120C)
        )
    ) {
        Text("＋ Neue ${kind.title}", fontWeight = FontWeight.Bold)
    }

    // The empty card is shown in addition to the rest; with no entries the filter chips stay
    // hidden and the loop below draws nothing.
    if (entries.isEmpty()) {
        Card {
            Text(
                "Noch keine ${kind.plural}",
                color = copperLight,
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold
            )
            Text(
                if (kind == EntryKind.TASK)
                    "Halte fest, was du noch erledigen willst, zum Beispiel Akku laden oder einen Spot besuchen."
                else
                    "Schreibe auf, was dir draußen auffällt. Mit der Suche findest du es später wieder.",
                color = secondaryText,
                fontSize = 13.sp
            )
        }
    }

    // Chips appear only for notes and only once at least one note has a nonblank category, so a
    // list of uncategorised notes shows no filter.
    if (kind == EntryKind.NOTE && entries.any { it.category.isNotBlank() }) {
        ChipRow(listOf("Alle") + noteCategories, filter, { filter = it })
    }
    // "Alle" passes everything through; any other value keeps exact category matches only. Tasks
    // ignore the filter entirely.
    val shown: List<Entry> = if (kind == EntryKind.NOTE && filter != "Alle")
        entries.filter { it.category == filter }
    else entries
    // sortedBy on a Boolean puts false before true, so open tasks come first; the sort is stable,
    // so each group keeps the incoming order.
    val viewed: List<Entry> = if (kind == EntryKind.TASK) shown.sortedBy { it.done } else shown

    for (e in viewed) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(18.dp))
                .background(cardColor)
                .border(1.dp, borderColor, RoundedCornerShape(18.dp))
                .clickable { onOpen(e) }
                .padding(horizontal = 8.dp, vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Aufgaben bekommen einen Haken, den man direkt antippen kann,
            // ohne erst in den Eintrag zu gehen. Erledigte wandern nach unten.
            if (kind == EntryKind.TASK) {
                // The checkbox reports the new checked state, so onToggle gets the value the user
                // wants rather than the old one.
                Checkbox(
                    checked = e.done,
                    onCheckedChange = { onToggle(e, it) },
                    colors = CheckboxDefaults.colors(
                        checkedColor = copper,
                        uncheckedColor = secondaryText,
                        checkmarkColor = Color(0xFF1A120C)
                    )
                )
            }
            // weight(1f) gives the text column all width left beside the optional checkbox.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .padding(horizontal = 8.dp, vertical = 6.dp),
                verticalArrangement = Arrangement.spacedBy(3.dp)
            ) {
                // Done entries are greyed and struck through in both lists, not only for tasks.
                Text(
                    e.title,
                    color = if (e.done) secondaryText else copperLight,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Bold,
                    textDecoration = if (e.done) TextDecoration.LineThrough else null
                )
                // The schedule line is drawn only for tasks that have a due date or a repeat rule.
                if (e.kind == EntryKind.TASK && (e.due.isNotBlank() || e.repeat.isNotBlank())) {
                    // Plain string comparison gives date order when both values share a
                    // zero-padded year-month-day form, e.g. "2026-01-05" < "2026-01-10". Done
                    // tasks are never marked overdue.
                    val overdue = e.due.isNotBlank() && !e.done && e.due < todayIso()
                    // A blank repeat key or one not found in repeatChoices yields null, so no
                    // "wiederholt" part is shown.
                    val rep = repeatChoices
                        .firstOrNull { it.first == e.repeat && it.first.isNotBlank() }?.second
                        ?.lowercase()
                    // Missing parts are dropped before joining, e.g. only a repeat rule gives just
                    // "wiederholt …" with no separator.
                    Text(
                        listOfNotNull(
                            if (e.due.isNotBlank())
                                (if (overdue) "Überfällig seit " else "Fällig ") + formatDate(e.due)
                            else null,
                            rep?.let { "wiederholt $it" }
                        ).joinToString(" · "),
                        color = if (overdue) errorColor else copperLight,
                        fontSize = 12.sp
                    )
                }
                if (e.kind == EntryKind.NOTE) {
                    // No project id, or an id matching no project, yields an empty string; a
                    // matched project with a blank title shows "Ohne Titel".
                    val projName = projects.firstOrNull { it.id == e.projectId }?.title
                        ?.let { "Projekt: " + it.ifBlank { "Ohne Titel" } }.orEmpty()
                    // Blank pieces are removed first so the " · " separator only appears when
                    // category and project are both present.
                    val meta = listOf(e.category, projName).filter { it.isNotBlank() }
                        .joinToString(" · ")
                    if (meta.isNotBlank()) {
                        Text(meta, color = copperLight, fontSize = 12.sp)
                    }
                }
                // The body preview is cut to two lines so long notes keep rows compact.
                if (e.body.isNotBlank()) {
                    Text(e.body, color = secondaryText, fontSize = 12.sp, maxLines = 2)
                }
            }
        }
    }
}

@Composable
fun EntryEditor(
    kind: EntryKind,
    entry: Entry?,
    projects: List<VideoProject>,
    onSave: (String, String, String, String, String, String?) -> Unit,
    onCancel: () -> Unit,
    onDelete: ((Entry) -> Unit)? = null
) {
    // remember has no key, so the fields are seeded only on first composition; passing a different
    // entry later does not reset them.
    var title by remember { mutableStateOf(entry?.title.orEmpty()) }
    var body by remember { mutableStateOf(entry?.body.orEmpty()) }
    // Das Fälligkeitsdatum wird zum Bearbeiten formatiert angezeigt; ohne Datum bleibt das Feld leer.
    var due by remember {
        // The stored due value is shown through formatDate and converted back with parseDeDate on
        // save.
        mutableStateOf(if (entry != null && entry.due.isNotBlank()) formatDate(entry.due) else "")
    }
    // repeat must always equal a key in repeatChoices, because the chip row below looks it up with
    // first, which throws when nothing matches.
    var repeat by remember { mutableStateOf(entry?.repeat ?: "") }
    var category by remember { mutableStateOf(entry?.category ?: "") }
    // Zugeordnetes Projekt, null für eine lose Notiz.
    var projectId by remember { mutableStateOf(entry?.projectId) }
    // The error is cleared by title edits, template chips and date edits, but not by body,
    // category or repeat changes.
    var error by remember { mutableStateOf<String?>(null) }

    TextButton(onClick = onCancel) {
        Text("←  Zurück zu ${kind.plural}", color = copperLight, fontWeight = FontWeight.Bold)
    }
    Text(
        if (entry == null) "Neue ${kind.title}" else "${kind.title} bearbeiten",
        color = warmWhite,
        fontSize = 22.sp,
        fontWeight = FontWeight.Bold
    )

    // Typische Aufträge für den schnellen Eintrag vorgeschlagen: die passende
    // Vorlage füllt den Titel und lässt sich anschließend anpassen.
    if (kind == EntryKind.TASK && entry == null) {
        // Tapping a template replaces the whole title; a chip shows as selected only while the
        // title equals it exactly.
        ChipRow(
            listOf("Akkus laden", "Speicherkarten sichern", "Ausrüstung packen", "Wetter prüfen", "Fotos sichern", "Video schneiden"),
            title,
            { title = it; error = null }
        )
    }

    // Dictated text is appended to the current title through appendSpoken instead of replacing it.
    OutlinedTextField(
        value = title,
        onValueChange = { title = it; error = null },
        modifier = Modifier.fillMaxWidth(),
        label = { Text("Titel") },
        singleLine = true,
        trailingIcon = { DictationButton { d -> title = appendSpoken(title, d) } },
        colors = fieldColors()
    )
    OutlinedTextField(
        value = body,
        onValueChange = { body = it },
        modifier = Modifier
            .fillMaxWidth()
            .height(200.dp),
        label = { Text(if (kind == EntryKind.TASK) "Details (optional)" else "Text") },
        trailingIcon = { DictationButton { d -> body = appendSpoken(body, d) } },
        colors = fieldColors()
    )

    if (kind == EntryKind.NOTE) {
        Label("Kategorie (optional)")
        // "Keine" is only a display value; it maps to a blank category and a blank category maps
        // back to "Keine".
        ChipRow(
            listOf("Keine") + noteCategories,
            category.ifBlank { "Keine" },
            { category = if (it == "Keine") "" else it }
        )
    }

    // Fälligkeit und Wiederholung gibt es nur bei Aufgaben.
    if (kind == EntryKind.TASK) {
        DateField(
            "Fällig am (optional)",
            due,
            { due = it; error = null }
        )
        Label("Wiederholung")
        // The chips show display names; a tap maps the chosen name back to its key, so state
        // always holds keys.
        ChipRow(
            repeatChoices.map { it.second },
            repeatChoices.first { it.first == repeat }.second,
            { name -> repeat = repeatChoices.first { it.second == name }.first }
        )
        if (repeat.isNotBlank()) {
            Text(
                "Beim Abhaken springt die Aufgabe auf den nächsten Termin, statt zu verschwinden. Zum Beenden Wiederholung auf Keine stellen.",
                color = secondaryText,
                fontSize = 13.sp
            )
        }
    }

    // The !! is needed because a delegated var cannot be smart-cast after the null check.
    if (error != null) Text(error!!, color = errorColor, fontSize = 13.sp)

    // Arguments are title, body, parsed due, repeat, category, project id; repeat is blank for
    // notes, category blank and project null for tasks. No control here changes projectId, so a
    // note keeps the project it came with.
    Button(
        onClick = {
            val parsedDue = if (due.isBlank()) "" else parseDeDate(due)
            when {
                // The title is checked before the date, so at most one message shows and a blank
                // title hides a bad date.
                title.isBlank() -> error = "Bitte einen Titel eingeben."
                // A blank field becomes "" and counts as no date; only a nonblank value that
                // parseDeDate rejects reaches this branch.
                parsedDue == null -> error = "Bitte ein vollständiges Datum eingeben, zum Beispiel 05.12.2026."
                else -> onSave(
                    title, body, parsedDue,
                    if (kind == EntryKind.TASK) repeat else "",
                    if (kind == EntryKind.NOTE) category else "",
                    if (kind == EntryKind.NOTE) projectId else null
                )
            }
        },
        modifier = Modifier.fillMaxWidth(),
        colors = androidx.compose.material3.ButtonDefaults.buttonColors(
            containerColor = copper, contentColor = Color(0xFF1A120C)
        )
    ) {
        Text("Speichern", fontWeight = FontWeight.Bold)
    }

    // Löschen gibt es nur für bestehende Einträge.
    if (entry != null && onDelete != null) DeleteButton(
        "${kind.title} löschen",
        "Diese ${kind.title} wird endgültig gelöscht."
    ) { onDelete(entry) }
}
