/*
 * Lets the user view and record per-video analytics figures in German number format.
 * AnalyticsScreen picks each entry's display title from the matching project or the entry's own
 * title, lists its date, source and any set metrics, and hands taps to onOpen. AnalyticsEditor
 * keeps every field as text state seeded from the given entry. On save it turns those texts back
 * into numbers with parseNum and parseDeDate, checks them in a fixed order and passes a copy of
 * the entry to onSave. fmt and the editor's txt write numbers in a form that parseNum reads back.
 */
package de.lanveria.fieldnotes

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.sp

import java.text.NumberFormat
import java.util.Locale

// German number format with at most two decimals; null stays null.
private fun fmt(v: Double?, suffix: String = ""): String? =
    v?.let {
        val format = NumberFormat.getNumberInstance(Locale.GERMANY)
        // Rounding to two decimals affects display only; for example 1234.5 becomes "1.234,5", and
        // 4.5 with suffix " %" becomes "4,5 %".
        format.maximumFractionDigits = 2
        format.format(it) + suffix
    }

// Accepts German input: a dot before three digits separates thousands, a comma or any other dot
// is the decimal separator.
private fun parseNum(text: String): Double? =
    text.trim().replace(Regex("\\.(?=\\d{3}(\\D|$))"), "").replace(',', '.').toDoubleOrNull()

/**
 * Shows the entries in list order, with a hint when the list is empty; adding and opening entries
 * are left entirely to the callbacks.
 */
@Composable
fun AnalyticsScreen(
    entries: List<AnalyticsEntry>,
    projects: List<VideoProject>,
    onAdd: () -> Unit,
    onOpen: (AnalyticsEntry) -> Unit,
) {
    Heading("Analytics")
    Card { Text("Ergebnisse je Video:\nIn den Studio-Zahlen ein Video aussuchen, kurz innehalten (Wiedergabe stoppen) und die Analytics-Zahlen eintragen. Ganze Prozentzahlen genügen.\nVorteil: Die App erinnert dich, nachdem du ein Video veröffentlicht hast. Die Zahlen selbst halten wir hier fest, zum Nachschlagen und zum Vergleichen.", color = dim, fontSize = 14.sp) }
    YouTubeStatsCard()
    PrimaryButton("＋ Werte eintragen", onAdd)
    if (entries.isEmpty()) {
        Card { Text("Noch keine Werte. Tipp nach 24–48 Std. auf einen Reminder, oder trage jederzeit manuell ein.", color = muted, fontSize = 15.sp) }
    }
    entries.forEach { e ->
        val project = projects.firstOrNull { it.id == e.projectId }
        // The project's title wins when the project exists and its title is not blank; otherwise
        // the stored title is used, then "Ohne Titel".
        val title = project?.title?.takeIf { it.isNotBlank() } ?: e.videoTitle.ifBlank { "Ohne Titel" }
        // Null metrics are dropped, so an entry with only views shows just its "Aufrufe" part;
        // impressions and subscriber counts are not listed here.
        val metrics = listOfNotNull(
            fmt(e.views)?.let { "Aufrufe $it" },
            fmt(e.ctr, " %")?.let { "CTR $it" },
            fmt(e.retention, " %")?.let { "Bindung $it" },
            fmt(e.watchHours, " h")?.let { "Wiedergabe $it" },
        )
        val date = formatDate(e.date)
        val source = e.source.ifBlank { "Quelle nicht angegeben" }
        val detail = buildString {
            append("Stand ")
            append(date)
            append(" · ")
            append(source)
            // The metrics line is added only when at least one of the four values is set, so the
            // detail may be a single line.
            if (metrics.isNotEmpty()) {
                append("\n")
                append(metrics.joinToString(" · "))
            }
        }
        ListRow(title, detail, "Werte") { onOpen(e) }
    }
}

/**
 * Nothing reaches the caller until Speichern passes every check; onCancel gets no data, and
 * onDelete gets the unedited entry.
 */
@Composable
fun AnalyticsEditor(initial: AnalyticsEntry, isNew: Boolean, projects: List<VideoProject>, onSave: (AnalyticsEntry) -> Unit, onDelete: (AnalyticsEntry) -> Unit, onCancel: () -> Unit) {
    // Editable text without thousands separators, empty when no value is set.
    fun txt(d: Double?): String =
        d?.let {
            val format = NumberFormat.getNumberInstance(Locale.GERMANY)
            format.maximumFractionDigits = 2
            // Grouping is off, so a stored 1234.5 starts in the field as "1234,5", which parseNum
            // reads back as 1234.5.
            format.isGroupingUsed = false
            format.format(it)
        } ?: ""

    // These remember calls have no key, so the states take their values from initial once and keep
    // them across recompositions even if initial changes.
    var projectId by remember { mutableStateOf<String?>(initial.projectId) }
    var videoTitle by remember { mutableStateOf(initial.videoTitle) }
    var date by remember { mutableStateOf(formatDate(initial.date)) }
    var views by remember { mutableStateOf(txt(initial.views)) }
    var impressions by remember { mutableStateOf(txt(initial.impressions)) }
    var ctr by remember { mutableStateOf(txt(initial.ctr)) }
    var retention by remember { mutableStateOf(txt(initial.retention)) }
    var watchHours by remember { mutableStateOf(txt(initial.watchHours)) }
    var subsGained by remember { mutableStateOf(txt(initial.subsGained)) }
    var subsLost by remember { mutableStateOf(txt(initial.subsLost)) }
    var source by remember { mutableStateOf(initial.source) }
    var error by remember { mutableStateOf<String?>(null) }

    @Composable
    fun num(label: String, value: String, onChange: (String) -> Unit) {
        // Typing in any number field clears the shown error; the title and source fields do not.
        OutlinedTextField(value = value, onValueChange = { onChange(it); error = null }, modifier = Modifier.fillMaxWidth(), label = { Text(label) }, colors = fieldColors(), singleLine = true, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal))
    }

    TextButton(onClick = onCancel) { Text("‹ Zurück", color = muted, fontSize = 15.sp) }
    Heading(if (isNew) "Werte eintragen" else "Werte bearbeiten")
    Label("Video")
    // "Anderes Video" sets projectId to null and shows the title field.
    ProjectChipRow("Anderes Video", projects, projectId) { projectId = it }
    // The title field shows only while no project is selected; text typed there stays in state but
    // is saved as "" once a project is chosen.
    if (projectId == null) {
        OutlinedTextField(value = videoTitle, onValueChange = { videoTitle = it }, modifier = Modifier.fillMaxWidth(), label = { Text("Videotitel") }, colors = fieldColors(), singleLine = true)
    }
    DateField("Stand der Werte", date) { date = it; error = null }
    num("Aufrufe", views) { views = it }
    num("Impressionen", impressions) { impressions = it }
    num("CTR in Prozent", ctr) { ctr = it }
    num("Zuschauerbindung in Prozent (durchschnittlich angesehen)", retention) { retention = it }
    num("Wiedergabezeit in Stunden", watchHours) { watchHours = it }
    num("Abonnenten hinzugekommen", subsGained) { subsGained = it }
    num("Abonnenten verloren", subsLost) { subsLost = it }
    OutlinedTextField(value = source, onValueChange = { source = it }, modifier = Modifier.fillMaxWidth(), label = { Text("Quelle (z. B. YouTube Studio, manuell)") }, colors = fieldColors(), singleLine = true)
    error?.let { Text(it, color = errorColor, fontSize = 13.sp) }

    // The order of raw fixes the indices used below: 0 views, 1 impressions, 2 CTR, 3 retention, 4
    // watch hours, 5 subscribers gained, 6 subscribers lost.
    PrimaryButton("Speichern", onClick = {
        val raw = listOf(views, impressions, ctr, retention, watchHours, subsGained, subsLost)
        val fields = raw.map(::parseNum)
        val parsedDate = parseDeDate(date)
        when {
            parsedDate == null -> error = "Bitte das Datum so eingeben: 05.12.2026."
            // A blank field is allowed and saves as null, but any non-blank text that fails to
            // parse is rejected; for example "12.5" passes as 12.5, while "12a" fails.
            fields.indices.any { raw[it].isNotBlank() && fields[it] == null } -> error = "Eine Zahl wurde nicht erkannt. Bitte nur Ziffern und ein Komma eingeben."
            // Because the parse check runs first, a form holding only unreadable text reports the
            // parse error rather than this one.
            fields.all { it == null } -> error = "Bitte mindestens einen Wert eintragen."
            // Only indices 2 and 3 are range-checked, inclusively, so 0 and 100 pass and 100,5
            // does not.
            listOf(fields[2], fields[3]).any { it != null && (it < 0 || it > 100) } -> error = "CTR und Zuschauerbindung liegen zwischen 0 und 100 Prozent."
            // Checked last, so any earlier problem's message is shown instead; when a project is
            // set, the typed title is replaced by "".
            projectId == null && videoTitle.isBlank() -> error = "Bitte ein Projekt wählen oder einen Videotitel eingeben."
            else -> onSave(initial.copy(projectId = projectId, videoTitle = if (projectId == null) videoTitle.trim() else "", date = parsedDate, views = fields[0], impressions = fields[1], ctr = fields[2], retention = fields[3], watchHours = fields[4], subsGained = fields[5], subsLost = fields[6], source = source.trim()))
        }
    })
    // Offered only when editing an existing entry.
    if (!isNew) DeleteButton("Eintrag löschen", "Diese Werte werden endgültig gelöscht.") { onDelete(initial) }
}
