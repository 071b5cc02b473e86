/*
 * Provides two Compose screens for appointments: a list that splits them into upcoming and
 * past-or-attended groups, and an editor that keeps every field in local state until save. Neither
 * screen stores anything itself; data leaves only through the onAdd, onOpen, onSave, onDelete and
 * onCancel callbacks. The editor checks the title, date and optional time, then builds a copy of
 * the initial Appt. On Android 13+, if reminders are set and notification permission is missing,
 * the editor parks that copy in pendingSave and hands it to onSave from the permission callback.
 */
package de.lanveria.fieldnotes

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat

/**
 * Renders the given list as is; sorting and grouping happen on every recomposition, and opening a
 * row only reports the chosen Appt to onOpen.
 */
@Composable
fun AppointmentList(
    appts: List<Appt>,
    onAdd: () -> Unit,
    onOpen: (Appt) -> Unit,
) {
    Heading("Termine")
    Text("Termine mit Uhrzeit und Erinnerung, auch wenn die App geschlossen ist.", color = secondaryText, fontSize = 13.sp)
    PrimaryButton("＋ Neuer Termin", onAdd)

    val today = todayIso()
    // Dates and times are compared as strings, so the order holds only while Appt.date matches the
    // todayIso() format. Within a day, a blank time sorts before "08:30".
    val upcoming = appts.filter { it.date >= today && !it.attended }.sortedWith(compareBy({ it.date }, { it.time }))
    // Everything not upcoming lands here, newest first. This includes attended appointments whose
    // date is still ahead.
    val past = appts.filter { it !in upcoming }.sortedWith(
        compareByDescending<Appt> { it.date }.thenByDescending { it.time }
    )

    // This hint shows only when there are no appointments at all, not when one group is merely
    // empty.
    if (appts.isEmpty()) Card { Text("Noch keine Termine. Neue Termine können auch direkt aus dem Tag hinzugefügt werden.", color = secondaryText, fontSize = 14.sp) }

    upcoming.forEach { appt ->
        ListRow(appt.title, apptSubtitle(appt), if (appt.reminders.isNotEmpty()) "🔔" else "›") { onOpen(appt) }
    }
    if (past.isNotEmpty()) {
        Label("Vergangen oder wahrgenommen")
        past.forEach { appt ->
            ListRow(appt.title, apptSubtitle(appt), if (appt.attended) "wahrgenommen" else "vorbei") { onOpen(appt) }
        }
    }
}

/**
 * Joins the formatted date (plus ", HH:MM Uhr" when a time exists) with the place, dropping blank
 * parts. With no place and time "09:30", the result is just the date followed by ", 09:30 Uhr".
 */
private fun apptSubtitle(a: Appt): String = listOf(
    formatDate(a.date) + if (a.time.isNotBlank()) ", ${a.time} Uhr" else "",
    a.place,
).filter { it.isNotBlank() }.joinToString(" · ")

/**
 * All state is seeded from initial only on first composition; later changes to initial are not
 * picked up by these remembered values.
 */
@Composable
fun AppointmentEditor(
    initial: Appt,
    isNew: Boolean,
    onSave: (Appt) -> Unit,
    onDelete: (Appt) -> Unit,
    onCancel: () -> Unit,
) {
    val context = LocalContext.current
    var title by remember { mutableStateOf(initial.title) }
    // The date is edited in display form and turned back into stored form by parseDeDate in
    // save().
    var date by remember { mutableStateOf(if (initial.date.isBlank()) "" else formatDate(initial.date)) }
    // "09:30" splits into "09" and "30". A blank time gives "" for both, because the fallback for
    // a missing colon is "".
    var hour by remember { mutableStateOf(initial.time.substringBefore(":", "")) }
    var minute by remember { mutableStateOf(initial.time.substringAfter(":", "")) }
    val minuteFocus = remember { FocusRequester() }
    var place by remember { mutableStateOf(initial.place) }
    var description by remember { mutableStateOf(initial.description) }
    var notes by remember { mutableStateOf(initial.notes) }
    var attended by remember { mutableStateOf(initial.attended) }
    // Holds minute offsets from reminderChoices in a snapshot list, so toggling a checkbox
    // recomposes the screen.
    val reminders = remember { mutableStateListOf<Int>().apply { addAll(initial.reminders) } }
    var error by remember { mutableStateOf<String?>(null) }
    // Carries the validated appointment across the permission dialog, since save() returns before
    // the result arrives.
    var pendingSave by remember { mutableStateOf<Appt?>(null) }

    // The appointment is saved after the permission dialog, whether or not it was granted.
    val permissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { _ ->
        pendingSave?.let(onSave)
    }

    // Checks run in order (title, date, time); only the first failure is shown, and nothing is
    // saved while any check fails.
    fun save() {
        val parsedDate = parseDeDate(date)
        val h = hour.toIntOrNull()
        // A blank minute counts as 0, so an hour alone is accepted: "9" with "" becomes "09:00".
        val m = if (minute.isBlank()) 0 else minute.toIntOrNull()
        // A minute without an hour is rejected. When both are blank, m is 0, the check passes, and
        // the stored time is "".
        val timeInvalid = when {
            hour.isBlank() && minute.isNotBlank() -> true
            hour.isNotBlank() && (h == null || h !in 0..23) -> true
            else -> m == null || m !in 0..59
        }
        when {
            title.isBlank() -> error = "Bitte einen Titel eingeben."
            parsedDate == null -> error = "Bitte ein Datum wählen, zum Beispiel 05.12.2026."
            timeInvalid -> error = "Bitte die Uhrzeit prüfen: Stunden 0 bis 23, Minuten 0 bis 59."
            else -> {
                // m cannot be null here because timeInvalid was false. Hour "7" and minute "5"
                // give "07:05".
                val time = if (hour.isBlank()) "" else hour.padStart(2, '0') + ":" + m.toString().padStart(2, '0')
                // copy keeps any Appt fields this editor does not touch. Reminders are sorted
                // because checkbox order is arbitrary.
                val updated = initial.copy(
                    title = title.trim(), date = parsedDate, time = time,
                    place = place.trim(), description = description.trim(),
                    notes = notes.trim(), attended = attended, reminders = reminders.sorted(),
                )
                // The permission is requested only if reminders exist, the device runs API 33 or
                // later, and the permission is not yet granted; otherwise the save happens at
                // once.
                if (updated.reminders.isNotEmpty() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                    ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
                ) {
                    pendingSave = updated
                    permissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
                } else onSave(updated)
            }
        }
    }

    TextButton(onClick = onCancel) { Text("Abbrechen") }
    Heading(if (isNew) "Neuer Termin" else "Termin")
    // A chip replaces the whole title with the preset rather than appending to it.
    if (isNew) ChipRow(listOf("Arzt", "Fototour", "Drehtag", "Schnitt", "Upload", "Geburtstag"), title) {
        title = it
        error = null
    }

    OutlinedTextField(
        title,
        { title = it
            error = null },
        Modifier.fillMaxWidth(),
        label = { Text("Titel") },
        trailingIcon = { DictationButton { title = appendSpoken(title, it) } },
        singleLine = true,
        colors = fieldColors(),
    )
    DateField("Datum", date) {
        date = it
        error = null
    }

    Label("Uhrzeit (optional)")
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
        OutlinedTextField(
            hour,
            { hour = it.filter(Char::isDigit).take(2)
                error = null
                if (hour.length == 2) minuteFocus.requestFocus() },
            Modifier.width(84.dp),
            textStyle = LocalTextStyle.current.copy(textAlign = TextAlign.Center),
            label = { Text("Std") },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
            singleLine = true,
            colors = fieldColors(),
        )
        Text(":", color = warmWhite, fontSize = 22.sp, fontWeight = FontWeight.Bold)
        OutlinedTextField(
            minute,
            { minute = it.filter(Char::isDigit).take(2)
                error = null },
            Modifier
                .width(84.dp)
                .focusRequester(minuteFocus),
            textStyle = LocalTextStyle.current.copy(textAlign = TextAlign.Center),
            label = { Text("Min") },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
            singleLine = true,
            colors = fieldColors(),
        )
        Text("Uhr", color = secondaryText, fontSize = 14.sp)
    }

    OutlinedTextField(
        place,
        { place = it },
        Modifier.fillMaxWidth(),
        label = { Text("Ort") },
        singleLine = true,
        colors = fieldColors(),
    )
    // Route buttons appear only for a non-blank place. The trimmed text is captured at
    // composition, so it reflects the current unsaved input.
    if (place.isNotBlank()) {
        Text(
            "Tipp: Erst speichern, dann die Route öffnen. Beim Wechsel zur Karte gehen ungespeicherte Änderungen verloren.",
            color = warmWhite, fontSize = 12.sp,
        )
        val addr = place.trim()
        RouteButtons(
            "Route auf der Karte",
            { c -> poiFromAddress(c, addr) },
            { c -> openGoogleMapsText(c, addr, TravelMode.CAR, false) },
        )
    }
    OutlinedTextField(
        description,
        { description = it },
        Modifier
            .fillMaxWidth()
            .height(100.dp),
        label = { Text("Beschreibung") },
        trailingIcon = { DictationButton { description = appendSpoken(description, it) } },
        colors = fieldColors(),
    )
    OutlinedTextField(
        notes,
        { notes = it },
        Modifier
            .fillMaxWidth()
            .height(100.dp),
        label = { Text("Notizen") },
        trailingIcon = { DictationButton { notes = appendSpoken(notes, it) } },
        colors = fieldColors(),
    )

    Label("Erinnerungen")
    // Each choice pairs a minute offset with its label. Checking adds the offset and unchecking
    // removes it; because the checkbox state comes from membership, duplicates don't arise.
    reminderChoices.forEach { (minutes, label) ->
        Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
            Checkbox(
                checked = minutes in reminders,
                onCheckedChange = { checked -> if (checked) reminders.add(minutes) else reminders.remove(minutes) },
                colors = CheckboxDefaults.colors(copper, secondaryText, Color(0xFF1A120C)),
            )
            Text(label, color = warmWhite, fontSize = 14.sp)
        }
    }
    if (reminders.isNotEmpty()) Card { Text("Erinnerungen werden direkt auf diesem Gerät erzeugt und funktionieren bei geschlossener App (Android 13+: bei aktivierten Benachrichtigungen).", color = secondaryText, fontSize = 13.sp) }

    Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
        // Marking an appointment attended moves it into the past group of AppointmentList, even if
        // its date is still ahead.
        Checkbox(attended, { attended = it }, colors = CheckboxDefaults.colors(copper, secondaryText, Color(0xFF1A120C)))
        Text("Termin wahrgenommen", color = warmWhite, fontSize = 14.sp)
    }
    error?.let { Text(it, color = errorColor, fontSize = 13.sp) }
    PrimaryButton("Speichern", ::save)
    // Delete is offered only for existing appointments and passes initial, not the edited values.
    if (!isNew) DeleteButton("Termin löschen", "Der Termin und seine Erinnerungen werden endgültig gelöscht.") { onDelete(initial) }
}
