/*
 * Compose screens for personal projects: a list that summarizes each project, and an editor that
 * works on a copy of one project. The list hands the tapped project to onOpen. The editor seeds
 * remembered state once from initial. On save it validates the title and both dates, then passes
 * initial.copy with the edited values to onSave, so fields the editor does not touch are carried
 * over unchanged. ChecklistBlock mutates the editor's own state lists in place, so every tick,
 * removal and addition is reflected in steps or buy directly.
 */
package de.lanveria.fieldnotes

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun LifeProjectList(projects: List<LifeProject>, onAdd: () -> Unit, onOpen: (LifeProject) -> Unit) {
    Heading("Projekte")
    Text(
        "Eigene Vorhaben mit Planung, Schritten und einer Besorgen-Liste, zum Beispiel Renovieren, Auto restaurieren oder Gartenhaus bauen.",
        color = secondaryText, fontSize = 12.sp,
    )
    PrimaryButton("＋ Neues Projekt", onAdd)
    // With no projects, a hint card is shown and the loop below draws nothing.
    if (projects.isEmpty()) Card { Text("Noch kein Projekt angelegt.", color = secondaryText, fontSize = 13.sp) }
    projects.forEach { p ->
        val open = p.steps.count { !it.done } + p.buy.count { !it.done }
        // listOfNotNull drops a blank kind, a zero count and a blank due date, so " · " only
        // separates parts that are present, e.g. "Renovieren · 3 offen".
        val meta = listOfNotNull(
            p.kind.takeIf { it.isNotBlank() },
            if (open > 0) "$open offen" else null,
            p.due.takeIf { it.isNotBlank() }?.let { "bis ${formatDate(it)}" },
        ).joinToString(" · ")
        ListRow(p.title, meta, p.status) { onOpen(p) }
    }
}

@Composable
fun LifeProjectEditor(
    initial: LifeProject, isNew: Boolean,
    onSave: (LifeProject) -> Unit, onDelete: (LifeProject) -> Unit, onCancel: () -> Unit,
) {
    var title by remember { mutableStateOf(initial.title) }
    var kind by remember { mutableStateOf(initial.kind) }
    var status by remember { mutableStateOf(initial.status) }
    var goal by remember { mutableStateOf(initial.goal) }
    var budget by remember { mutableStateOf(initial.budget) }
    // Both dates are edited as display text from formatDate and are only converted back with
    // parseDeDate on save.
    var start by remember { mutableStateOf(formatDate(initial.start)) }
    var due by remember { mutableStateOf(formatDate(initial.due)) }
    // The lists are copied into state lists once, so edits change only these copies until saving
    // hands them out with toList.
    val steps = remember { mutableStateListOf<ChecklistItem>().apply { addAll(initial.steps) } }
    val buy = remember { mutableStateListOf<ChecklistItem>().apply { addAll(initial.buy) } }
    var notes by remember { mutableStateOf(initial.notes) }
    var newStep by remember { mutableStateOf("") }
    var newBuy by remember { mutableStateOf("") }
    // Holds the current validation message; typing in the title or either date clears it.
    var error by remember { mutableStateOf<String?>(null) }

    TextButton(onCancel) { Text("‹ Zurück", color = secondaryText, fontSize = 13.sp) }
    Heading(if (isNew) "Neues Projekt" else "Projekt")

    if (isNew) {
        Label("Schnellstart: Vorlage wählen (füllt Schritte und Besorgen-Liste vor)")
        // Picking a template always sets kind but only fills empty fields. The title becomes the
        // template name only when the title is blank and the template has a goal, and the goal is
        // replaced only when it is blank.
        ChipRow(lifeTemplates.map { it.name }, kind) { name ->
            val t = lifeTemplates.first { it.name == name }
            kind = t.name
            if (title.isBlank() && t.goal.isNotBlank()) title = t.name
            if (goal.isBlank()) goal = t.goal
            // Template items are appended only if no item with the same text exists, so picking
            // the same template twice or two overlapping ones does not create duplicates.
            t.steps.forEach { s -> if (steps.none { it.text == s }) steps.add(ChecklistItem(s, false)) }
            t.buy.forEach { b -> if (buy.none { it.text == b }) buy.add(ChecklistItem(b, false)) }
        }
    }

    OutlinedTextField(title, { title = it; error = null }, modifier = Modifier.fillMaxWidth(),
        label = { Text("Titel") },
        trailingIcon = { DictationButton { s -> title = appendSpoken(title, s) } },
        singleLine = true,
        colors = fieldColors())

    Label("Status")
    ChipRow(lifeStatuses, status) { status = it }

    OutlinedTextField(goal, { goal = it }, modifier = Modifier.fillMaxWidth().height(110.dp),
        label = { Text("Ziel und Loslegen") },
        trailingIcon = { DictationButton { s -> goal = appendSpoken(goal, s) } },
        colors = fieldColors())

    OutlinedTextField(budget, { budget = it }, modifier = Modifier.fillMaxWidth(),
        label = { Text("Kosten, grob (optional, z. B. ca. 850 €)") }, singleLine = true, colors = fieldColors())

    DateField("Start (optional)", start) { start = it; error = null }
    DateField("Fertig bis (optional)", due) { due = it; error = null }

    // Schritte: Checkliste.
    ChecklistBlock("Schritte", "Neuer Schritt", steps, newStep, { newStep = it }) {
        steps.add(ChecklistItem(newStep.trim(), false)); newStep = ""
    }
    // Besorgen: Material, Teile.
    ChecklistBlock("Besorgen (Material, Teile)", "Was fehlt noch?", buy, newBuy, { newBuy = it }) {
        buy.add(ChecklistItem(newBuy.trim(), false)); newBuy = ""
    }

    OutlinedTextField(notes, { notes = it }, modifier = Modifier.fillMaxWidth().height(110.dp),
        label = { Text("Notizen (Details, Material zum Besorgen …)") },
        trailingIcon = { DictationButton { s -> notes = appendSpoken(notes, s) } },
        colors = fieldColors())

    if (error != null) Text(error!!, color = errorColor, fontSize = 13.sp)
    PrimaryButton("Speichern") {
        // Dates are trimmed first, and a blank date skips validation.
        val s = start.trim(); val d = due.trim()
        // Checks run in order and only the first failure is shown; onSave is called only when the
        // title is non-blank and each non-blank date parses.
        when {
            title.isBlank() -> error = "Bitte einen Titel eingeben."
            s.isNotBlank() && parseDeDate(s) == null -> error = "Bitte den Start so eingeben: 05.12.2026."
            d.isNotBlank() && parseDeDate(d) == null -> error = "Bitte „Fertig bis“ so eingeben: 05.12.2026."
            else -> onSave(initial.copy(
                title = title.trim(), kind = kind, status = status, goal = goal.trim(),
                budget = budget.trim(), start = parseDeDate(s) ?: "", due = parseDeDate(d) ?: "",
                steps = steps.toList(), buy = buy.toList(), notes = notes.trim(),
            ))
        }
    }
    // Delete is offered only for existing projects and passes initial, not the edited values.
    if (!isNew) DeleteButton(
        "Projekt löschen",
        "Das Projekt wird mit Schritten, Besorgen-Liste und Notizen endgültig gelöscht.",
    ) { onDelete(initial) }
}

/** Ein Checklisten-Block mit Erledigt-Häkchen, Entfernen und Hinzufügen. */
@Composable
private fun ChecklistBlock(
    title: String, hint: String, items: SnapshotStateList<ChecklistItem>,
    newText: String, onNewText: (String) -> Unit, onAdd: () -> Unit,
) {
    Label(title)
    // The index is used for both replacing and removing items, so each row acts on its own
    // position in the list.
    items.forEachIndexed { i, item ->
        Row(verticalAlignment = Alignment.CenterVertically) {
            Checkbox(
                checked = item.done,
                onCheckedChange = { checked -> items[i] = item.copy(done = checked) },
                colors = CheckboxDefaults.colors(
                    checkedColor = copper, uncheckedColor = secondaryText, checkmarkColor = Color(0xFF1A120C),
                ),
            )
            Text(
                item.text, modifier = Modifier.weight(1f),
                color = if (item.done) secondaryText else warmWhite, fontSize = 14.sp,
            )
            // Removes by position; the following items shift down one index when the list
            // recomposes.
            Text("✕", modifier = Modifier.clickable { items.removeAt(i) }.padding(10.dp),
                color = secondaryText, fontSize = 16.sp)
        }
    }
    Row(verticalAlignment = Alignment.CenterVertically) {
        OutlinedTextField(newText, onNewText, modifier = Modifier.weight(1f),
            label = { Text(hint) },
            trailingIcon = { DictationButton { s -> onNewText(appendSpoken(newText, s)) } },
            singleLine = true,
            colors = fieldColors())
        TextButton(
            onClick = { if (newText.isNotBlank()) onAdd() },
            content = { Text("＋", color = copper, fontSize = 20.sp) },
        )
    }
}
