/*
 * Provides a calendar of dated plans: a three-part date entry field with a picker dialog, a list
 * screen that splits rows into upcoming and past or done, and an editor that checks a plan before
 * handing it on. Dates appear in two forms: plans, rows and todayIso use yyyy-MM-dd strings, while
 * DateField and the editor hold TT.MM.JJJJ text. Here formatDate turns the ISO form into the
 * German form and parseDeDate turns it back, giving null on text it rejects. DateField keeps no
 * copy of the date and reports every keystroke through onChange, so the caller owns the value. The
 * editor keeps its form state locally and only calls its callbacks; storing and navigation happen
 * outside this code.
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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDefaults
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

// --- Datum-Felder im Format TT.MM.JJJJ ---
// Kalendertag ohne Uhrzeit: wir rechnen in UTC, damit nichts verrutscht.
private val utc: TimeZone = TimeZone.getTimeZone("UTC")

/**
 * runCatching turns both a parse exception and the !! on a null parse result into null. Parsing in
 * UTC yields midnight UTC, which matches how the material3 DatePicker counts selected days.
 */
private fun isoToMillis(iso: String): Long? = runCatching {
    SimpleDateFormat("yyyy-MM-dd", Locale.GERMANY).apply { timeZone = utc }.parse(iso)!!.time
}.getOrNull()

/**
 * Inverse of isoToMillis; formatting in UTC keeps a picker value such as midnight UTC of 5 Dec
 * 2026 on "2026-12-05" whatever the device time zone.
 */
private fun millisToIso(ms: Long): String =
    SimpleDateFormat("yyyy-MM-dd", Locale.GERMANY).apply { timeZone = utc }.format(Date(ms))

/**
 * Splits a TT.MM.JJJJ string into day, month and year boxes and rebuilds the string on every edit;
 * the calendar glyph opens a DatePickerDialog as an alternative input.
 */
@Composable
fun DateField(label: String, value: String, onChange: (String) -> Unit) {
    var showPicker by remember { mutableStateOf(false) }
    // Padding with three empty strings guarantees three parts: "" gives ["", "", ""] and "05.12"
    // gives ["05", "12", ""].
    val parts = (value.split(".") + listOf("", "", "")).take(3)
    // dayFocus is attached to the month box and monthFocus to the year box, so each requester
    // moves the cursor one box forward.
    val dayFocus = remember { FocusRequester() }
    val monthFocus = remember { FocusRequester() }
    val digits = KeyboardOptions(keyboardType = KeyboardType.Number)
    val center = LocalTextStyle.current.copy(textAlign = TextAlign.Center)

    // All three parts empty yields "" rather than "..", so a cleared field is blank for the
    // editor. A partial entry such as day "5" alone is emitted as "5..".
    fun emit(d: String, m: String, y: String) =
        onChange(if (d.isEmpty() && m.isEmpty() && y.isEmpty()) "" else "$d.$m.$y")

    Label(label)
    Row(
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Non-digits are dropped and input is capped at two digits; once two digits are present,
        // focus jumps to the month box.
        OutlinedTextField(
            value = parts[0],
            onValueChange = {
                val v = it.filter(Char::isDigit).take(2)
                emit(v, parts[1], parts[2])
                if (v.length == 2) dayFocus.requestFocus()
            },
            modifier = Modifier.width(76.dp),
            textStyle = center,
            label = { Text("TT") },
            keyboardOptions = digits,
            singleLine = true,
            colors = fieldColors()
        )
        Text(".", color = warmWhite, fontSize = 22.sp, fontWeight = FontWeight.Bold)
        // Same filtering as the day box; two digits move focus on to the year box.
        OutlinedTextField(
            value = parts[1],
            onValueChange = {
                val v = it.filter(Char::isDigit).take(2)
                emit(parts[0], v, parts[2])
                if (v.length == 2) monthFocus.requestFocus()
            },
            modifier = Modifier.width(84.dp).focusRequester(dayFocus),
            textStyle = center,
            label = { Text("MM") },
            keyboardOptions = digits,
            singleLine = true,
            colors = fieldColors()
        )
        Text(".", color = warmWhite, fontSize = 22.sp, fontWeight = FontWeight.Bold)
        // The year box takes up to four digits and moves focus nowhere.
        OutlinedTextField(
            value = parts[2],
            onValueChange = {
                val v = it.filter(Char::isDigit).take(4)
                emit(parts[0], parts[1], v)
            },
            modifier = Modifier.width(96.dp).focusRequester(monthFocus),
            textStyle = center,
            label = { Text("JJJJ") },
            keyboardOptions = digits,
            singleLine = true,
            colors = fieldColors()
        )
        Text(
            "▦",
            modifier = Modifier.clickable { showPicker = true }.padding(10.dp),
            color = copperLight,
            fontSize = 26.sp
        )
    }
    if (showPicker) {
        // Preselects the typed date when parseDeDate accepts it, otherwise today; if isoToMillis
        // still fails, the picker opens with nothing selected.
        val state = rememberDatePickerState(
            initialSelectedDateMillis = isoToMillis(parseDeDate(value) ?: todayIso())
        )
        // Confirming with no day selected closes the dialog without calling onChange, so the field
        // keeps its old text.
        DatePickerDialog(
            onDismissRequest = { showPicker = false },
            confirmButton = {
                TextButton(onClick = {
                    state.selectedDateMillis?.let { onChange(formatDate(millisToIso(it))) }
                    showPicker = false
                }) { Text("Übernehmen", color = copperLight, fontWeight = FontWeight.Bold) }
            },
            dismissButton = {
                TextButton(onClick = { showPicker = false }) {
                    Text("Abbrechen", color = secondaryText)
                }
            },
            colors = DatePickerDefaults.colors(containerColor = cardColor)
        ) {
            // Colours are passed both to the dialog container and to the picker itself so both
            // surfaces use cardColor.
            DatePicker(
                state = state,
                colors = DatePickerDefaults.colors(
                    containerColor = cardColor,
                    titleContentColor = secondaryText,
                    headlineContentColor = warmWhite,
                    weekdayContentColor = secondaryText,
                    subheadContentColor = copperLight,
                    navigationContentColor = copperLight,
                    yearContentColor = warmWhite,
                    currentYearContentColor = copperLight,
                    selectedYearContentColor = Color(0xFF1A120C),
                    selectedYearContainerColor = copper,
                    dayContentColor = warmWhite,
                    selectedDayContentColor = Color(0xFF1A120C),
                    selectedDayContainerColor = copper,
                    todayContentColor = copperLight,
                    todayDateBorderColor = copper
                )
            )
        }
    }
}

// --- Kalenderliste ---
@Composable
fun CalendarScreen(rows: List<CalRow>, onAdd: () -> Unit, onOpen: (CalRow) -> Unit) {
    // Dates are compared as yyyy-MM-dd strings, whose text order equals calendar order.
    val today = todayIso()
    // Earliest phase date on or after today, or null when all phases lie in the past. With today
    // 2026-03-10 and phases 03-01, 03-15 and 04-02, the result is 2026-03-15.
    fun nextDate(r: CalRow): String? = r.phases.map { it.second }.filter { it >= today }.minOrNull()

    // Upcoming means not done and with at least one phase today or later, sorted by nearest next
    // date.
    val upcoming = rows.filter { !it.done && nextDate(it) != null }
        .sortedBy { nextDate(it) }
    // Every row not upcoming lands here, whether done or fully past.
    val others = rows.filter { it !in upcoming }
        .sortedByDescending { r -> r.phases.maxOf { it.second } } // spätestes Datum zuerst

    Heading("Kalender")
    PrimaryButton("＋ Neuer Termin", onAdd)

    Label("Anstehend")
    if (upcoming.isEmpty()) {
        Card { Text("Noch keine anstehenden Termine.\nTippe auf „Neuer Termin“.", color = secondaryText, fontSize = 14.sp) }
    }
    // A blank source falls back to the label "Termin" as the tag.
    upcoming.forEach { r ->
        val tag = r.source.ifBlank { "Termin" }
        CalendarRowView(r, today, tag) { onOpen(r) }
    }

    if (others.isNotEmpty()) {
        Label("Vergangen oder erledigt")
        // Here the tag only distinguishes done rows from past ones.
        others.forEach { r ->
            val tag = if (r.done) "Erledigt" else "Vorbei"
            CalendarRowView(r, today, tag) { onOpen(r) }
        }
    }
}

/**
 * Card for one row: title and tag on top, then one line per phase with its date in German form.
 */
@Composable
private fun CalendarRowView(row: CalRow, today: String, tag: String, onClick: () -> Unit) {
    Column(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp))
            .background(cardColor).border(1.dp, borderColor, RoundedCornerShape(16.dp))
            .clickable(onClick = onClick).padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(row.title.ifBlank { "Ohne Titel" }, color = copperLight, fontSize = 15.sp,
                fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
            Text(tag, color = secondaryText, fontSize = 11.sp, fontWeight = FontWeight.Bold)
        }
        // A phase is highlighted only while its date is today or later and the row is not done;
        // done rows show every phase dimmed.
        row.phases.forEach { (name, date) ->
            val active = date >= today && !row.done
            Row(verticalAlignment = Alignment.Top) {
                Text(name, color = if (active) warmWhite else secondaryText, fontSize = 13.sp,
                    fontWeight = FontWeight.Medium, modifier = Modifier.weight(1f))
                Text(formatDate(date), color = if (active) copperLight else secondaryText,
                    fontSize = 13.sp, fontWeight = FontWeight.Bold)
            }
        }
    }
}

// --- Termin bearbeiten ---
@Composable
fun CalendarEditor(
    initial: CalendarPlan,
    isNew: Boolean,
    projects: List<VideoProject>,
    onSave: (CalendarPlan) -> Unit,
    onDelete: (CalendarPlan) -> Unit,
    onToProject: (CalendarPlan) -> Unit,
    onCancel: () -> Unit
) {
    // All form state is remembered without keys, so it is seeded from initial once and later
    // changes to initial do not reset the form.
    var title by remember { mutableStateOf(initial.title) }
    // Stored dates arrive as ISO and are turned into German text here, since DateField edits that
    // form.
    val dates = remember { mutableStateMapOf<String, String>().apply { initial.dates.forEach { (k, v) -> put(k, formatDate(v)) } } }
    var projectId by remember { mutableStateOf(initial.projectId) }
    var note by remember { mutableStateOf(initial.note) }
    var done by remember { mutableStateOf(initial.done) }
    // Set by built() and cleared by editing the title or a date; editing the note leaves it shown.
    var error by remember { mutableStateOf<String?>(null) }
    var confirmDelete by remember { mutableStateOf(false) }
    var converting by remember { mutableStateOf(false) }

    // Validates the form and returns the updated plan, or sets error and returns null. Checks run
    // in order: title, then each non-blank date, then at least one date.
    fun built(): CalendarPlan? {
        // Only keys listed in calendarPhases are read, so dates under other keys in initial.dates
        // are not carried into the result.
        val iso = calendarPhases.associate { (key, _) -> key to dates[key].orEmpty().trim() }
        if (title.isBlank()) { error = "Bitte einen Titel eingeben."; return null }
        // A half-typed field such as "5.." is non-blank but fails parseDeDate, so it is reported
        // with the phase's display name instead of being skipped.
        iso.entries.firstOrNull { it.value.isNotBlank() && parseDeDate(it.value) == null }?.let { bad ->
            error = "Bitte das Datum bei „${calendarPhases.first { it.first == bad.key }.second}“ so eingeben: 05.12.2026."
            return null
        }
        // Blank fields drop out here, leaving only phases with a valid date.
        val good = iso.mapNotNull { (k, v) -> parseDeDate(v)?.let { k to it } }.toMap()
        if (good.isEmpty()) { error = "Bitte mindestens ein Datum eintragen."; return null }
        // copy keeps fields of initial that the form does not edit, such as its identity.
        return initial.copy(title = title.trim(), dates = good, projectId = projectId, note = note.trim(), done = done)
    }

    TextButton(onClick = onCancel) { Text("‹ Kalender", color = copperLight, fontWeight = FontWeight.Bold) }
    Heading(if (isNew) "Neuer Termin" else "Termin bearbeiten")

    OutlinedTextField(value = title, onValueChange = { title = it; error = null },
        label = { Text("Titel") }, singleLine = true,
        modifier = Modifier.fillMaxWidth(), colors = fieldColors())

    Label("Videoprojekt")
    // Choosing "Kein Projekt" sets projectId to null.
    ProjectChipRow("Kein Projekt", projects, projectId) { projectId = it }

    OutlinedTextField(value = note, onValueChange = { note = it },
        label = { Text("Notizen") },
        modifier = Modifier.fillMaxWidth().height(110.dp), colors = fieldColors())

    Label("Wann machst du was?")
    Text("Jede Phase hat ihr eigenes Datum. Leere Felder werden übersprungen.",
        color = secondaryText, fontSize = 12.sp)
    // Each phase writes its raw text back into dates and clears any error.
    calendarPhases.forEach { (key, name) ->
        DateField(name, dates[key].orEmpty()) { dates[key] = it; error = null }
    }

    Row(verticalAlignment = Alignment.CenterVertically) {
        Checkbox(checked = done, onCheckedChange = { done = it },
            colors = CheckboxDefaults.colors(checkedColor = copper, uncheckedColor = secondaryText,
                checkmarkColor = Color(0xFF1A120C)));
        Text("Erledigt", color = warmWhite, fontSize = 14.sp)
    }
    error?.let { Text(it, color = errorColor, fontSize = 13.sp) }

    // Hauptauswahl: Termin halten oder zum Projekt werden.
    PrimaryButton("Speichern") { built()?.let(onSave) }

    // Conversion takes two steps: the first press only validates and, if the plan is valid,
    // reveals the confirmation text and buttons.
    if (!converting) {
        SecondaryButton("In ein Videoprojekt umwandeln") {
            if (built() != null) converting = true
        }
    } else {
        Text("Aus dem Termin wird ein Videoprojekt mit Titel, Notizen und den Daten. Der Termin selbst entfällt, im Kalender erscheint dann das Projekt.",
            color = secondaryText, fontSize = 13.sp)
        // built() runs again so edits made after the first press are checked and included.
        PrimaryButton("Ja, Projekt anlegen") { built()?.let(onToProject) }
        SecondaryButton("Abbrechen") { converting = false }
    }

    // Deleting is offered only for existing plans and also needs a second confirming press.
    if (!isNew) {
        if (!confirmDelete) {
            SecondaryButton("Termin löschen") { confirmDelete = true }
        } else {
            Text("Wirklich löschen? Das lässt sich nicht rückgängig machen.", color = errorColor, fontSize = 13.sp)
            // Passes initial, not the edited form, so unsaved changes play no part in deletion.
            SecondaryButton("Ja, Termin löschen") { onDelete(initial) }
        }
    }
}
