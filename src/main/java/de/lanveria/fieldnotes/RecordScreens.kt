/*
 * Compose screens that list and edit generic records of a RecordKind, with extra sections switched
 * on by the kind's key. RecordList draws one row per record. For the music kind it also adds the
 * MusicProviders card, which joins a fixed provider list with the user's own providers from
 * MusicProviderStore. RecordEditor copies the record's values into a state map and draws one input
 * per field, and each edit writes back into that map as strings; list fields are joined by
 * newlines through syncList. Saving checks the map and passes a trimmed copy of the initial record
 * to onSave, so the caller does the persisting.
 */
package de.lanveria.fieldnotes

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.AlertDialog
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Locale

/**
 * Fixed providers, shown as buttons before the user's own ones; their names also block duplicate
 * names when a custom provider is added.
 */
private val musicProviders = listOf(
    "Audiio" to "https://audiio.com/browse",
    "Epidemic Sound" to "https://www.epidemicsound.com/de/",
    "Artlist" to "https://artlist.io",
)

/**
 * Opens the link with an ACTION_VIEW intent. Any exception from startActivity, for example when no
 * app can handle the link, is swallowed, so the tap simply does nothing.
 */
private fun openUrl(context: Context, url: String) {
    try {
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    } catch (_: Exception) {
    }
}

/**
 * Card that opens provider websites and lets the user add or remove custom providers. providers
 * holds the result of store.all() and is read again after every add or remove, so the rows
 * recompose with the store's new content.
 */
@Composable
private fun MusicProviders() {
    val context = LocalContext.current
    val store = remember { MusicProviderStore(context) }
    var providers by remember { mutableStateOf(store.all()) }
    var adding by remember { mutableStateOf(false) }
    var name by remember { mutableStateOf("") }
    var link by remember { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }
    var pendingDelete by remember { mutableStateOf<String?>(null) }

    Card {
        Text(
            "Lied bei einem Anbieter suchen",
            color = copperLight,
            fontSize = 16.sp,
            fontWeight = FontWeight.Bold,
        )
        Text(
            "Öffnet die Webseite des Anbieters. Dort auf „Teilen“ tippen " +
                "und Field Notes wählen, dann ist Titel und Link schon eingetragen.",
            color = secondaryText,
            fontSize = 13.sp,
        )

        for ((providerName, providerUrl) in musicProviders) {
            SecondaryButton(providerName) { openUrl(context, providerUrl) }
        }

        // A custom provider's ✕ only puts its name into pendingDelete; the dialog further down
        // does the actual removal.
        for ((providerName, providerUrl) in providers) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box(Modifier.weight(1f)) {
                    SecondaryButton(providerName) { openUrl(context, providerUrl) }
                }
                TextButton(onClick = { pendingDelete = providerName }) { Text("✕", color = errorColor) }
            }
        }

        if (adding) {
            // Editing either field clears the last check message, so a stale error vanishes as
            // soon as the user types.
            OutlinedTextField(
                value = name,
                onValueChange = {
                    name = it
                    error = null
                },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Name (z. B. Motion Array)") },
                singleLine = true,
                colors = fieldColors(),
            )
            OutlinedTextField(
                value = link,
                onValueChange = {
                    link = it
                    error = null
                },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Link zur Webseite") },
                singleLine = true,
                colors = fieldColors(),
            )
            error?.let { Text(it, color = errorColor, fontSize = 13.sp) }
            PrimaryButton("Anbieter speichern") {
                val cleaned = normalizeLink(link)
                // Names are compared trimmed and case-insensitively against the fixed providers
                // plus the reserved choice Andere, which the editor always puts last among the
                // provider chips; e.g. typing " andere " trims to andere, matches Andere and is
                // rejected.
                val existingNames = musicProviders.map { it.first } + "Andere"
                // Checks run in order: blank name, then a link that normalizeLink turned into
                // null, then a duplicate name. Only when all pass are the trimmed name and
                // normalized link stored and the form emptied and closed.
                when {
                    name.trim().isBlank() -> error = "Bitte einen Namen eingeben."
                    cleaned == null -> error = "Bitte einen gültigen Link eingeben."
                    existingNames.any { it.equals(name.trim(), ignoreCase = true) } ->
                        error = "Diesen Namen gibt es schon."
                    else -> {
                        store.add(name.trim(), cleaned)
                        providers = store.all()
                        name = ""
                        link = ""
                        adding = false
                    }
                }
            }
            // Cancel hides the form and the error but keeps the typed name and link for the next
            // time the form opens.
            SecondaryButton("Abbrechen") {
                adding = false
                error = null
            }
        } else {
            SecondaryButton("＋ Eigenen Anbieter hinzufügen") { adding = true }
        }
    }

    // The dialog shows while pendingDelete holds a name. Confirming removes that name from the
    // store and reloads the list, while dismissing or cancelling only clears pendingDelete.
    pendingDelete?.let { toDelete ->
        AlertDialog(
            onDismissRequest = { pendingDelete = null },
            title = { Text("Anbieter löschen?") },
            text = {
                Text("„$toDelete“ wird aus der Liste und der Anbieter-Auswahl entfernt. " +
                    "Bereits gespeicherte Musik-Einträge bleiben erhalten.")
            },
            confirmButton = {
                TextButton(onClick = {
                    store.remove(toDelete)
                    providers = store.all()
                    pendingDelete = null
                }) { Text("Löschen", color = errorColor) }
            },
            dismissButton = { TextButton(onClick = { pendingDelete = null }) { Text("Abbrechen") } },
        )
    }

    // Fixed card listing apps and their roles; it reads no state.
    Card {
        Label("In welcher App?")
        for ((appName, role) in listOf(
            "Videodesk" to "Videoplanung und -produktion",
            "K.I. Agent" to "Notizen, Beratung, Projektskizzen",
            "Field Notes" to "Natur-Tagebuch und Ausrüstungsliste",
        )) {
            Text("✓  $appName", color = warmWhite, fontSize = 14.sp, fontWeight = FontWeight.Bold)
            Text(role, color = secondaryText, fontSize = 12.sp)
            Spacer(Modifier.height(6.dp))
        }
    }
}

/** Eine Liste der Datensätze einer Art. */
@Composable
fun RecordList(
    kind: RecordKind,
    recs: List<Rec>,
    projects: List<VideoProject>,
    onAdd: () -> Unit,
    onOpen: (Rec) -> Unit,
) {
    Heading(kind.title)
    Text(kind.hint, color = secondaryText, fontSize = 13.sp)
    // The provider card appears only for the kind whose key is musik, between the hint and the add
    // button.
    if (kind.key == "musik") MusicProviders()
    PrimaryButton(kind.addLabel, onAdd)
    // With no records a placeholder card is shown and the loop below draws nothing.
    if (recs.isEmpty()) Card { Text("> keine Einträge", color = secondaryText) }
    // The subtitle joins the values under subtitleKeys in order, then the linked project's title,
    // drops blank parts and separates them with " · "; e.g. values Wald and empty with project
    // Teaser give "Wald · Teaser". A projectId that matches no project adds nothing.
    recs.forEach { r ->
        val subtitle = (kind.subtitleKeys.map { r.values[it].orEmpty() } +
            listOf(projects.find { it.id == r.projectId }?.title.orEmpty()))
            .filter { it.isNotBlank() }
            .joinToString(" · ")
        ListRow(
            title = r.values[kind.titleKey].orEmpty(),
            subtitle = subtitle,
            trailing = "›",
            onClick = { onOpen(r) },
        )
    }
}

/** Editor für einen Datensatz (gemeinsam für alle Arten). */
@Composable
fun RecordEditor(
    kind: RecordKind,
    initial: Rec,
    isNew: Boolean,
    projects: List<VideoProject>,
    onSave: (Rec) -> Unit,
    onDelete: (Rec) -> Unit,
    onCancel: () -> Unit,
    onToGear: ((Rec) -> Unit)? = null,
) {
    // Working copy of the record's values. Plain remember fills it from initial on the first
    // composition only, so later changes to initial do not reset the edits.
    val map = remember { mutableStateMapOf<String, String>().apply { putAll(initial.values) } }
    // The project choice is kept apart from map and is applied only when saving.
    var projectId by remember { mutableStateOf(initial.projectId) }
    var error by remember { mutableStateOf<String?>(null) }

    TextButton(onClick = onCancel) {
        Text("←  Zurück zu ${kind.title}", color = copperLight, fontWeight = FontWeight.Bold)
    }
    Heading(if (isNew) "Neuer Eintrag" else "Eintrag bearbeiten")

    if (kind.key == "musik") {
        Card {
            Text(
                "WICHTIG: Nur verlinkte Musik darf genannt werden, für die ein " +
                    "Abo oder eine Lifetime-Lizenz beim Anbieter (z. B. Epidemic) " +
                    "besteht. Nutze ausschliesslich originale Lied-Links deines " +
                    "Abos. Falsche oder abgelaufene Links gefährden das " +
                    "Copyright-Standing meines Kanals und stellen mich Ansprüchen " +
                    "Dritter. Im Zweifel: nicht verlinken.",
                color = copperLight,
                fontSize = 13.sp,
            )
        }
    }

    if (kind.key == "musik") {
        val pasteContext = LocalContext.current
        var clipMessage by remember { mutableStateOf<String?>(null) }
        SecondaryButton("Link aus der Zwischenablage einfügen") {
            val clipboard = pasteContext.getSystemService(
                Context.CLIPBOARD_SERVICE,
            ) as ClipboardManager
            // Only the first clip item is read and coerced to text. With no clip, no items or a
            // null item the result is the empty string, which selects the first message below.
            val clip = clipboard.primaryClip?.let { c ->
                if (c.itemCount > 0) c.getItemAt(0)?.coerceToText(pasteContext)?.toString() else null
            }.orEmpty()
            // In der Zwischenablage steht oft ein ganzer Satz: den Link
            // herausschneiden, der Rest bleibt beim Nutzer in der Zwischenablage.
            val link = Regex("https?://\\S+").find(clip)?.value.orEmpty()
            // An empty clipboard and a clipboard without an http(s) address give different
            // messages; the second also shows at most the first 80 characters of the clip.
            when {
                clip.isBlank() -> clipMessage = "Die Zwischenablage ist leer oder " +
                    "die App darf sie nicht lesen. Kopiere zuerst die Adresse der " +
                    "Lied-Seite (Browser: Adresszeile antippen, Link kopieren)."
                link.isBlank() -> clipMessage = "Kein Link gefunden. In der " +
                    "Zwischenablage steht: ${clip.take(80)}"
                else -> {
                    map["quelle"] = link
                    error = null
                    // Lowercasing with Locale.ROOT keeps the substring checks independent of the
                    // device language. Fixed provider substrings are checked before the store's
                    // link lookup, and an empty result leaves anbieter unchanged.
                    val lower = link.lowercase(Locale.ROOT)
                    val detected = when {
                        lower.contains("audiio") -> "Audiio"
                        lower.contains("epidemicsound") -> "Epidemic Sound"
                        lower.contains("artlist") -> "Artlist"
                        else -> MusicProviderStore(pasteContext).matchByLink(link) ?: ""
                    }
                    if (detected.isNotBlank()) map["anbieter"] = detected
                    clipMessage = "Link übernommen: ${link.take(80)}"
                }
            }
        }
        clipMessage?.let { Text(it, color = secondaryText, fontSize = 12.sp) }
        Text(
            "Tipp: Kopiere die Adresse der Lied-Seite aus der Adresszeile deines " +
                "Browsers, dann hier einfügen. Titel und Interpret trägst du selbst ein.",
            color = secondaryText,
            fontSize = 12.sp,
        )
    }

    // A field is drawn only if both optional conditions pass, and a missing value counts as the
    // empty string. Because map is state, picking a choice shows or hides dependent fields at
    // once. Hidden fields keep their values in map and are saved with the rest.
    kind.fields.forEach { f ->
        // Abhängige Felder nur bei passender Auswahl zeigen.
        if (f.whenKey.isNotBlank() && (map[f.whenKey].orEmpty() !in f.whenIn)) return@forEach
        if (f.when2Key.isNotBlank() && (map[f.when2Key].orEmpty() !in f.when2In)) return@forEach
        when (f.type) {
            // Dictated text is merged into the current value with appendSpoken; typing clears the
            // save error.
            FieldType.TEXT -> OutlinedTextField(
                value = map[f.key].orEmpty(),
                onValueChange = {
                    map[f.key] = it
                    error = null
                },
                modifier = Modifier.fillMaxWidth(),
                label = { Text(f.label) },
                trailingIcon = {
                    DictationButton { spoken ->
                        map[f.key] = appendSpoken(map[f.key].orEmpty(), spoken)
                    }
                },
                singleLine = true,
                colors = fieldColors(),
            )
            // Multi-line field with a fixed height of 110 dp; unlike TEXT fields, typing here
            // leaves the save error in place.
            FieldType.LONG -> OutlinedTextField(
                value = map[f.key].orEmpty(),
                onValueChange = { map[f.key] = it },
                modifier = Modifier.fillMaxWidth().height(110.dp),
                label = { Text(f.label) },
                trailingIcon = {
                    DictationButton { spoken ->
                        map[f.key] = appendSpoken(map[f.key].orEmpty(), spoken)
                    }
                },
                colors = fieldColors(),
            )
            // The date is stored as typed and is checked only on save, through parseDeDate.
            FieldType.DATE -> DateField(
                label = f.label,
                value = map[f.key].orEmpty(),
                onChange = {
                    map[f.key] = it
                    error = null
                },
            )
            FieldType.CHOICE -> {
                Label(f.label)
                val provContext = LocalContext.current
                // For the music provider chips, the fixed choices without Andere come first, then
                // the store's provider names, then Andere, so Andere always stays last. The store
                // is built and read again on every recomposition of this field.
                val choices = if (kind.key == "musik" && f.key == "anbieter") {
                    f.choices.filter { it != "Andere" } +
                        MusicProviderStore(provContext).all().map { it.first } + "Andere"
                } else {
                    f.choices
                }
                // Tapping a chip stores the chip's text as the field's value.
                ChipRow(choices, map[f.key].orEmpty()) { map[f.key] = it }
            }
            FieldType.LIST -> {
                // Eine Liste von Texteingaben (Checkliste, Schritte...).
                Label(f.label)
                // Rows are built once per field key from the stored newline-joined string, and
                // blank lines are dropped. An empty value still gives one empty row to type into;
                // e.g. "Zelt\n\nKocher" becomes the rows Zelt and Kocher.
                val items = remember(f.key) {
                    mutableStateListOf<String>().apply {
                        val existing = map[f.key].orEmpty()
                            .split("\n").filter { it.isNotBlank() }
                        addAll(existing.ifEmpty { listOf("") })
                    }
                }
                // Every edit, dictation or removal rewrites map through syncList, so the stored
                // value never holds blank rows even while empty rows stay visible.
                items.forEachIndexed { index, text ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        OutlinedTextField(
                            value = text,
                            onValueChange = {
                                items[index] = it
                                syncList(map, f, items)
                            },
                            modifier = Modifier.weight(1f),
                            label = {
                                Text(
                                    if (f.key == "schritte") "Schritt ${index + 1}"
                                    else "Eintrag ${index + 1}",
                                )
                            },
                            trailingIcon = {
                                DictationButton { spoken ->
                                    items[index] = appendSpoken(items[index], spoken)
                                    syncList(map, f, items)
                                }
                            },
                            colors = fieldColors(),
                        )
                        // Removing the last row adds an empty one back, so the list always has at
                        // least one input.
                        TextButton(onClick = {
                            items.removeAt(index)
                            if (items.isEmpty()) items.add("")
                            syncList(map, f, items)
                        }) { Text("✕", color = errorColor) }
                    }
                }
                // A new empty row is not synced, since syncList would drop it anyway; map changes
                // only once text is entered.
                TextButton(onClick = { items.add("") }) {
                    Text(if (f.key == "schritte") "＋ Schritt" else "＋ Eintrag", color = copperLight)
                }
            }
            // Stored as the strings ja and nein. A missing value shows unchecked, and nothing is
            // written until the box is toggled.
            FieldType.BOOL -> Row(verticalAlignment = Alignment.CenterVertically) {
                Checkbox(
                    checked = map[f.key] == "ja",
                    onCheckedChange = { map[f.key] = if (it) "ja" else "nein" },
                    colors = CheckboxDefaults.colors(
                        checkedColor = copper,
                        uncheckedColor = secondaryText,
                        checkmarkColor = Color(0xFF1A120C),
                    ),
                )
                Text(f.label, color = warmWhite, fontSize = 14.sp, modifier = Modifier.weight(1f))
            }
        }
    }

    // Verknüpfung mit einem Videoprojekt.
    if (kind.withProject) {
        Label("Videoprojekt")
        // "Kein Projekt" sets projectId to null.
        ProjectChipRow("Kein Projekt", projects, projectId) { projectId = it }
    }

    // Shows the message from the last failed save, unless an edit has cleared it since.
    error?.let { Text(it, color = errorColor, fontSize = 13.sp) }

    // Bestellungen direkt ins Equipment übernehmen: später kommt sie mit nur
    // einem Tipp in deine Ausrüstung. Auch im Bearbeiten verfügbar (falls du
    // sie erst nachträglich auf „Geliefert“ gesetzt hast).
    if (kind.key == "bestellungen") {
        // The gear button needs a callback, status Geliefert and an art other than Kein Gerät,
        // where a missing art also counts. It passes the current unsaved values trimmed, keeps the
        // initial projectId and skips the save checks.
        val zustand = map["status"]
        if (onToGear != null && zustand == "Geliefert" && map["art"] != "Kein Gerät") {
            SecondaryButton("In die Ausrüstung aufnehmen") {
                onToGear(initial.copy(values = map.toMap().mapValues { it.value.trim() }))
            }
        }
    }

    // Bestellung zum Abholort auf der Karte navigieren.
    if (kind.key == "bestellungen") {
        // At most one route option shows. With the other-place choice and a non-blank address, it
        // routes to that address. With any other non-blank pickup choice, it searches nearby
        // places using filters from pickupFilters and passes true instead of false as the last
        // argument. A blank choice shows nothing.
        val abholort = map["abholort"].orEmpty()
        val adresse = map["abholadresse"].orEmpty().trim()
        if (abholort == "Anderer Ort (Adresse)" && adresse.isNotBlank()) {
            RouteButtons(
                mapLabel = "Route zum Abholort auf der Karte",
                resolve = remember(adresse) { { ctx -> poiFromAddress(ctx, adresse) } },
                onGoogle = { ctx ->
                    openGoogleMapsText(ctx, adresse, TravelMode.CAR, false)
                },
            )
        } else if (abholort.isNotBlank() && abholort != "Anderer Ort (Adresse)") {
            RouteButtons(
                mapLabel = "Nächsten Abholort suchen: Route auf der Karte",
                resolve = remember(abholort) { { ctx -> poiNearby(ctx, pickupFilters(abholort)) } },
                onGoogle = { ctx ->
                    openGoogleMapsText(ctx, abholort, TravelMode.CAR, true)
                },
            )
        }
    }

    // Checks run in order and the first failure wins: music records need abo set to ja, the title
    // field must not be blank, and every non-blank date field must parse. Only the first bad date
    // is reported. On success onSave receives initial with every value trimmed and the chosen
    // projectId.
    PrimaryButton("Speichern") {
        // Ein ungültiges Datum blockiert das Speichern mit klarer Meldung.
        val badDate = kind.fields.firstOrNull { f ->
            f.type == FieldType.DATE &&
                map[f.key].orEmpty().isNotBlank() &&
                parseDeDate(map[f.key].orEmpty()) == null
        }
        when {
            // Nur mit bestätigtem Abo/Lifetime speichern.
            kind.key == "musik" && map["abo"] != "ja" ->
                error = "Bitte bestätige, dass du beim Anbieter ein gültiges Abo " +
                    "oder eine Lifetime-Lizenz hast."
            map[kind.titleKey].orEmpty().isBlank() ->
                error = "Bitte „${kind.fields.first { it.key == kind.titleKey }.label}“ ausfüllen."
            badDate != null ->
                error = "Bitte das Datum bei „${badDate.label}“ so eingeben: 05.12.2026."
            else -> onSave(initial.copy(
                values = map.toMap().mapValues { it.value.trim() },
                projectId = projectId,
            ))
        }
    }
    // Deleting is offered only for records that already exist, and it passes the unedited initial
    // record.
    if (!isNew) {
        DeleteButton("Eintrag löschen", "Dieser Eintrag wird endgültig gelöscht.") { onDelete(initial) }
    }
}

/**
 * Stores the rows as one newline-joined string without blank rows; e.g. rows Zelt, empty, Kocher
 * become "Zelt\nKocher". All-blank rows store an empty string and do not remove the key.
 */
private fun syncList(
    map: MutableMap<String, String>,
    f: RField,
    items: MutableList<String>,
) {
    map[f.key] = items.filter { it.isNotBlank() }.joinToString("\n")
}
