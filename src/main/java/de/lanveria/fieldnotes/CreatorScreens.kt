/*
 * Compose screens for the Creator side: video ideas, video projects and their publishing, each a
 * list and an editor that works on a copy of one item and hands initial.copy(...) to onSave, so
 * fields the editor does not touch are carried over unchanged.
 */
package de.lanveria.fieldnotes

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Gives every text field of these screens the same shape and dictation button. The field is
 * single-line only when lines is 1. Any larger count makes it multi-line with a fixed height of 48
 * + lines × 22 dp, so 4 lines give 136 dp. Dictated text is joined onto the current value by
 * appendSpoken and then goes through onChange, the same path as typing. The editor's own state
 * therefore stays the only copy of the text.
 */
@Composable
private fun TextInput(label: String, value: String, lines: Int = 1, onChange: (String) -> Unit) {
    OutlinedTextField(value, onChange,
        modifier = if (lines > 1) Modifier.fillMaxWidth().height((48 + lines * 22).dp) else Modifier.fillMaxWidth(),
        label = { Text(label) }, singleLine = lines == 1, colors = fieldColors(),
        trailingIcon = { DictationButton { onChange(appendSpoken(value, it)) } })
}

/**
 * Only the Checkbox receives onChange, so tapping the label text does not toggle the item. The
 * three colours go to CheckboxDefaults.colors in its positional order: checked box, unchecked box,
 * checkmark.
 */
@Composable
private fun CheckRow(text: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Checkbox(checked, onChange, colors = CheckboxDefaults.colors(copper, secondaryText, cardColor))
        Text(text, color = warmWhite, fontSize = 14.sp)
    }
}

// ---------- Ideen ----------

@Composable
fun IdeaList(ideas: List<Idea>, onAdd: () -> Unit, onOpen: (Idea) -> Unit) {
    // Rows keep the order the caller passes in. Each row shows the idea's status and priority
    // titles beneath its title, and a tap hands that Idea back through onOpen. The empty-state
    // card appears only when the list has no entries.
    Heading("Ideen")
    Text("Sammle Videoideen, bevor daraus ein Projekt wird.", color = secondaryText, fontSize = 12.sp)
    PrimaryButton("＋ Neue Idee", onAdd)
    if (ideas.isEmpty()) Card { Text("Noch keine Idee notiert.", color = secondaryText, fontSize = 13.sp) }
    ideas.forEach { i -> ListRow(i.title, "${i.status.title} · Priorität ${i.priority.title}", "›") { onOpen(i) } }
}

/**
 * Every field is seeded from initial once, when the editor first enters composition. remember has
 * no key here, so passing a different initial to an editor that is already showing does not
 * refresh the fields.
 */
@Composable
fun IdeaEditor(
    initial: Idea, isNew: Boolean,
    onSave: (Idea) -> Unit, onDelete: (Idea) -> Unit, onToProject: (Idea) -> Unit, onCancel: () -> Unit,
) {
    var title by remember { mutableStateOf(initial.title) }
    var topic by remember { mutableStateOf(initial.topic) }
    var format by remember { mutableStateOf(initial.format) }
    var description by remember { mutableStateOf(initial.description) }
    var audience by remember { mutableStateOf(initial.audience) }
    var priority by remember { mutableStateOf(initial.priority) }
    var status by remember { mutableStateOf(initial.status) }
    var notes by remember { mutableStateOf(initial.notes) }
    var error by remember { mutableStateOf<String?>(null) }
    // Null until the title is checked; the editor's values, ready to be saved.
    fun built(): Idea? {
        // Setting error here is a side effect of building. Both Save and the project button go
        // through built(), so a blank title stops both and shows the same message. Text fields are
        // trimmed, while format, priority and status are stored exactly as chosen.
        if (title.isBlank()) { error = "Bitte einen Titel eingeben."; return null }
        return initial.copy(title = title.trim(), topic = topic.trim(), format = format, description = description.trim(),
            audience = audience.trim(), priority = priority, status = status, notes = notes.trim())
    }

    TextButton(onCancel) { Text("‹ Zurück", color = secondaryText, fontSize = 13.sp) }
    Heading(if (isNew) "Neue Idee" else "Idee")
    // Typing in the title clears the error, because the title is the only thing built() checks.
    TextInput("Titel", title) { title = it; error = null }
    TextInput("Thema", topic) { topic = it }
    Label("Format")
    ChipRow(videoFormats, format) { format = it }
    TextInput("Beschreibung", description, 4) { description = it }
    TextInput("Zielgruppe", audience) { audience = it }
    Label("Priorität")
    // The chips work on titles, and a chosen title is mapped back to the first enum entry with
    // that title. first throws when nothing matches, but the chips only offer titles taken from
    // the entries themselves.
    ChipRow(Priority.entries.map { it.title }, priority.title) { t -> priority = Priority.entries.first { it.title == t } }
    Label("Status")
    ChipRow(IdeaStatus.entries.map { it.title }, status.title) { t -> status = IdeaStatus.entries.first { it.title == t } }
    TextInput("Notizen", notes, 3) { notes = it }
    error?.let { Text(it, color = errorColor, fontSize = 13.sp) }
    PrimaryButton("Speichern") { built()?.let(onSave) }
    // onToProject receives the edited copy, not initial. Whether that copy is also saved as an
    // idea is left to the caller.
    SecondaryButton("Daraus ein Videoprojekt machen") { built()?.let(onToProject) }
    // Delete hands over initial, so unsaved edits play no part in it. The button appears only for
    // an idea that already exists.
    if (!isNew) DeleteButton("Idee löschen", "Die Idee wird endgültig gelöscht.") { onDelete(initial) }
}

// ---------- Videoprojekte ----------

@Composable
fun ProjectList(projects: List<VideoProject>, onAdd: () -> Unit, onOpen: (VideoProject) -> Unit) {
    Heading("Projekte")
    Text("Deine Videoprojekte von der Planung bis zur Veröffentlichung.", color = secondaryText, fontSize = 12.sp)
    PrimaryButton("＋ Neues Videoprojekt", onAdd)
    if (projects.isEmpty()) Card { Text("Noch kein Projekt angelegt.", color = secondaryText, fontSize = 13.sp) }
    // A blank title is listed as "Ohne Titel", so the row still has text to tap.
    projects.forEach { p -> ListRow(p.title.ifBlank { "Ohne Titel" }, p.status.title, "›") { onOpen(p) } }
}

/**
 * Maps and lists are copied into Compose snapshot collections so that edits recompose the screen.
 * On save they are turned back into plain copies with toMap and toList. As with the idea editor,
 * this state is seeded from initial only on first composition.
 */
@Composable
fun ProjectEditor(
    initial: VideoProject, isNew: Boolean, spots: List<Spot>, sightings: List<Sighting>, gear: GearLoader,
    onSave: (VideoProject) -> Unit, onDelete: (VideoProject) -> Unit, onShowOnMap: (String) -> Unit, onCancel: () -> Unit,
) {
    var title by remember { mutableStateOf(initial.title) }
    var status by remember { mutableStateOf(initial.status) }
    val sections = remember { mutableStateMapOf<String, String>().apply { putAll(initial.sections) } }
    // Dates are edited as German text and stored as ISO dates.
    val dates = remember { mutableStateMapOf<String, String>().apply { initial.dates.forEach { (k, v) -> put(k, formatDate(v)) } } }
    var spotId by remember { mutableStateOf(initial.spotId) }
    var locationNotes by remember { mutableStateOf(initial.locationNotes) }
    // checklist, gearIds and links are snapshot lists. gearIds and links are handed to GearPicker
    // and ProjectLinksSection as the lists themselves, and Save reads whatever they hold at that
    // moment.
    val checklist = remember { mutableStateListOf<ChecklistItem>().apply { addAll(initial.checklist) } }
    val gearIds = remember { mutableStateListOf<String>().apply { addAll(initial.gearIds) } }
    val links = remember { mutableStateListOf<ProjectLink>().apply { addAll(initial.links) } }
    var newItem by remember { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }

    TextButton(onCancel) { Text("‹ Zurück", color = secondaryText, fontSize = 13.sp) }
    Heading(if (isNew) "Neues Videoprojekt" else "Videoprojekt")
    TextInput("Titel", title) { title = it; error = null }
    Label("Status")
    ChipRow(ProjectStatus.entries.map { it.title }, status.title) { t -> status = ProjectStatus.entries.first { it.title == t } }

    Label("Vorlage nach Format (füllt leere Planung, Aufnahmeplan und Checkliste)")
    // The selected value "" marks no chip as chosen, so each template acts as a one-shot button.
    // Planung and Aufnahmeplan are filled only while they are blank, so text that is already there
    // stays. Template items whose exact text is already in the checklist are skipped, which means
    // applying the same template twice adds nothing the second time.
    ChipRow(formatTemplates.map { it.name }, "") { name ->
        val t = formatTemplates.first { it.name == name }
        if (sections["planung"].isNullOrBlank()) sections["planung"] = t.planung
        if (sections["aufnahmeplan"].isNullOrBlank()) sections["aufnahmeplan"] = t.aufnahmeplan
        t.checklist.forEach { c -> if (checklist.none { it.text == c }) checklist.add(ChecklistItem(c, false)) }
    }
    // projectSections gives key and label pairs. A key missing from sections shows as an empty
    // field and is added to the map on the first keystroke.
    projectSections.forEach { (key, label) -> TextInput(label, sections[key].orEmpty(), 4) { sections[key] = it } }

    Label("Termine (erscheinen im Kalender)")
    // Editing any date clears the error, since a date is what may have caused it.
    projectDateKeys.forEach { (key, label) -> DateField(label, dates[key].orEmpty()) { dates[key] = it; error = null } }

    Label("Drehort")
    // The selected chip is the name of the spot whose id equals spotId, or "Kein Spot" when there
    // is no id or no matching spot. Choosing a name stores the id of the first spot with that
    // name. A name that matches no spot, such as the "Kein Spot" chip, sets spotId to null.
    ChipRow(listOf("Kein Spot") + spots.map { it.name }, spots.find { it.id == spotId }?.name ?: "Kein Spot") { n ->
        spotId = spots.find { it.name == n }?.id
    }
    TextInput("Notizen zum Drehort", locationNotes, 2) { locationNotes = it }

    Label("Checkliste")
    // The item is replaced by a copy rather than changed. Replacing the element is what the
    // snapshot list registers as a change.
    checklist.forEachIndexed { i, item -> CheckRow(item.text, item.done) { checklist[i] = item.copy(done = it) } }
    TextInput("Neuer Punkt", newItem) { newItem = it }
    SecondaryButton("＋ Punkt hinzufügen") {
        // Blank input is ignored and the text is trimmed before it is added. Unlike the template,
        // this path does not check for duplicates. The input field is emptied after a successful
        // add.
        if (newItem.isNotBlank()) { checklist.add(ChecklistItem(newItem.trim(), false)); newItem = "" }
    }

    Label("Ausrüstung")
    GearPicker(gear, gearIds)
    ProjectLinksSection(links, spots, sightings, onShowOnMap)

    error?.let { Text(it, color = errorColor, fontSize = 13.sp) }
    PrimaryButton("Speichern") {
        // Each date text becomes one of three results: "" when blank, an ISO date when it parses,
        // or null when parseDeDate rejects it. So "05.12.2026" yields an ISO date and "32.12.2026"
        // yields null.
        val iso = dates.mapValues { (_, v) -> if (v.isBlank()) "" else parseDeDate(v) }
        // This finds the first entry, in projectDateKeys order, whose text is present but failed
        // to parse. Its label names the field in the error message. Keys the user never touched
        // are absent from iso and are skipped.
        val bad = projectDateKeys.firstOrNull { (k, _) -> k in iso && iso[k] == null }
        when {
            // The title is checked before the dates, so only one message shows at a time.
            title.isBlank() -> error = "Bitte einen Titel eingeben."
            bad != null -> error = "Bitte das Datum bei „${bad.second}“ so eingeben: 05.12.2026."
            else -> onSave(initial.copy(
                title = title.trim(), status = status, sections = sections.toMap(), spotId = spotId,
                locationNotes = locationNotes.trim(), checklist = checklist.toList(),
                dates = iso.filterValues { !it.isNullOrBlank() }.mapValues { it.value!! },
                gearIds = gearIds.toList(), links = links.toList(),
            ))
        }
    }
    // Only an existing project can be deleted, and onDelete receives the unedited initial.
    if (!isNew) DeleteButton("Projekt löschen", "Das Videoprojekt wird endgültig gelöscht.") { onDelete(initial) }
}

// ---------- Veröffentlichungen ----------

@Composable
fun PublishList(projects: List<VideoProject>, onOpen: (VideoProject) -> Unit) {
    Heading("Veröffentlichungen")
    Text("Titel, Beschreibung und die Prüfliste vor dem Hochladen, je Videoprojekt.", color = secondaryText, fontSize = 12.sp)
    if (projects.isEmpty()) Card { Text("Noch kein Projekt angelegt.", color = secondaryText, fontSize = 13.sp) }
    projects.forEach { p ->
        val done = p.publish.checks.count { it }
        ListRow(p.title.ifBlank { "Ohne Titel" },
            listOfNotNull(p.publish.date.takeIf { it.isNotBlank() }?.let(::formatDate), "$done von ${publishChecks.size} geprüft").joinToString(" · "),
            p.status.title) { onOpen(p) }
    }
}

/**
 * Edits only initial.publish. The result is initial.copy(publish = p.copy(...)), so every other
 * project field is saved unchanged. Unlike the other editors, no title is required here.
 */
@Composable
fun PublishEditor(initial: VideoProject, onSave: (VideoProject) -> Unit, onCancel: () -> Unit) {
    val p = initial.publish
    var title by remember { mutableStateOf(p.title) }
    var description by remember { mutableStateOf(p.description) }
    var tags by remember { mutableStateOf(p.tags) }
    var hashtags by remember { mutableStateOf(p.hashtags) }
    var thumbnailNote by remember { mutableStateOf(p.thumbnailNote) }
    var chapters by remember { mutableStateOf(p.chapters) }
    var date by remember { mutableStateOf(formatDate(p.date)) }
    var videoUrl by remember { mutableStateOf(p.videoUrl) }
    var playlist by remember { mutableStateOf(p.playlist) }
    // Older projects may hold fewer ticks than there are checks; missing ones count as open.
    val checks = remember { mutableStateListOf<Boolean>().apply { addAll(publishChecks.indices.map { p.checks.getOrElse(it) { false } }) } }
    var error by remember { mutableStateOf<String?>(null) }

    TextButton(onCancel) { Text("‹ Zurück", color = secondaryText, fontSize = 13.sp) }
    Heading("Veröffentlichung")
    Text(initial.title.ifBlank { "Ohne Titel" }, color = copperLight, fontSize = 15.sp)
    TextInput("Videotitel", title) { title = it }
    TextInput("Beschreibung", description, 4) { description = it }
    TextInput("Tags", tags) { tags = it }
    TextInput("Hashtags", hashtags) { hashtags = it }
    TextInput("Thumbnail-Idee", thumbnailNote, 2) { thumbnailNote = it }
    TextInput("Kapitel und Zeitmarken", chapters, 3) { chapters = it }
    DateField("Veröffentlichungsdatum", date) { date = it; error = null }
    TextInput("Link zum Video", videoUrl) { videoUrl = it }
    TextInput("Playlist", playlist) { playlist = it }
    Label("Prüfliste")
    // checks was sized to publishChecks, so index i always exists. On save the full-length list is
    // stored, which pads a shorter stored list with false.
    publishChecks.forEachIndexed { i, text -> CheckRow(text, checks[i]) { checks[i] = it } }
    error?.let { Text(it, color = errorColor, fontSize = 13.sp) }
    PrimaryButton("Speichern") {
        // A blank date is allowed and saved as "". Only non-blank text that parseDeDate rejects
        // blocks saving. The error is cleared again only by editing the date.
        val iso = if (date.isBlank()) "" else parseDeDate(date)
        if (iso == null) error = "Bitte das Datum so eingeben: 05.12.2026."
        else onSave(initial.copy(publish = p.copy(
            title = title.trim(), description = description.trim(), tags = tags.trim(), hashtags = hashtags.trim(),
            thumbnailNote = thumbnailNote.trim(), chapters = chapters.trim(), date = iso, videoUrl = videoUrl.trim(),
            playlist = playlist.trim(), checks = checks.toList(),
        )))
    }
}
