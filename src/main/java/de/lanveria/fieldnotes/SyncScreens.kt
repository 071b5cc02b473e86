/*
 * Provides the Compose UI around account sync: a loop that syncs while the activity is resumed,
 * the consent and follow-up dialogs, and the settings section where open questions are resolved.
 * Each screen reads a snapshot from FieldNotesSync.state and reads it again when a round value or
 * a local tick counter changes, so each action bumps a counter to refresh. Sync runs go through
 * the runNow extension, which runs FieldNotesSync.run on the IO dispatcher and yields a SyncReport
 * or null. In SyncSettings, most answers are followed by a new run, while keepOnPhone and
 * deleteLocally only refresh the view.
 */
package de.lanveria.fieldnotes

import android.content.Context
import android.content.ContextWrapper
import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Runs a sync and informs the UI; a null report means a sync is already running. */
suspend fun runSyncAndReport(
    context: Context,
    onSynced: () -> Unit,
    status: MutableState<String>,
    busy: MutableState<Boolean>,
    tick: MutableState<Int>,
) {
    // Suspends until run finishes on the IO dispatcher. The state writes below then happen back on
    // the caller's context.
    val report = FieldNotesSync.runNow(context)
    // A null report shows this fixed already-running text instead of a report message.
    status.value = report?.message ?: "Ein Abgleich läuft bereits, es wird danach noch einmal abgeglichen."
    busy.value = false
    // Goes up by one for every finished call, whether or not the report was null. Status, busy and
    // tick are all set before onSynced runs, so the callback sees the new values.
    tick.value++
    onSynced()
}

/** Pause zwischen zwei automatischen Abgleichen. */
private const val SYNC_PAUSE_MS = 60_000L

/** Führt den Abgleich im IO-Dispatcher aus. */
suspend fun FieldNotesSync.runNow(context: Context): SyncReport? =
    withContext(Dispatchers.IO) { run(context) }

/** Die Activity hinter einem Context (auch durch ContextWrapper hindurch), für ihren Lebenszyklus. */
tailrec fun Context.fnActivity(): ComponentActivity? = when (this) {
    is ComponentActivity -> this
    is ContextWrapper -> baseContext.fnActivity()
    else -> null
}

/**
 * Der automatische Abgleich mit dem Konto:
 * wenn geöffnet, beim Zurückkehren und vorsichtshalber regelmäßig.
 * Pausiert, solange die App im Hintergrund ist.
 */
@Composable
fun AutoSync(onSynced: () -> Unit) {
    val context = LocalContext.current
    // Ohne Activity gibt es keinen Lebenszyklus: dort gilt einfach immer "sichtbar".
    val activity = context.fnActivity()
    // fnActivity unwraps ContextWrapper layers until it meets a ComponentActivity. It tests for
    // ComponentActivity first because an activity is itself a ContextWrapper and would otherwise
    // be unwrapped past. Any other Context yields null.
    val lifecycle = activity?.lifecycle
    // Starts as true only when there is no lifecycle. Otherwise it starts as false, and
    // addObserver replays events up to the current state, so an activity that is already resumed
    // sets it to true at once.
    var visible by remember { mutableStateOf(lifecycle == null) }
    // The loop reads onSyncedLatest, so a new onSynced lambda from recomposition is used without
    // restarting the loop or its delay.
    val onSyncedLatest by rememberUpdatedState(onSynced)

    // Keyed on the lifecycle object. If that object changes, onDispose removes the old observer
    // before a new one is added, so only one observer from this call is registered at a time.
    DisposableEffect(lifecycle) {
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                // Only resume and pause change visibility. The other events leave it as it is.
                Lifecycle.Event.ON_RESUME -> visible = true
                Lifecycle.Event.ON_PAUSE -> visible = false
                else -> {}
            }
        }
        lifecycle?.addObserver(observer)
        onDispose { lifecycle?.removeObserver(observer) }
    }
    // Keyed on visible, so each change cancels the running loop, even in the middle of its delay,
    // and starts a new one. A switch to true therefore syncs at once. A switch to false starts a
    // loop that exits without doing anything.
    LaunchedEffect(visible) {
        while (visible) {
            // enabled is checked on every pass, so turning sync on in settings takes effect within
            // one pause without restarting the loop. While sync is off, the loop still wakes each
            // pause.
            if (FieldNotesSync.enabled(context)) {
                // The report is ignored here, and onSyncedLatest is called after each run, even
                // when the run returned null.
                FieldNotesSync.runNow(context)
                onSyncedLatest()
            }
            // Waits SYNC_PAUSE_MS (60 000 ms) after every pass, including passes where sync was
            // off.
            delay(SYNC_PAUSE_MS)
        }
    }
}

/** Frage, ob die Kontoverbindung genutzt werden soll. */
@Composable
fun SyncConsentDialog(onChoice: (Boolean) -> Unit) {
    // onDismissRequest does nothing, so back presses and taps outside keep the dialog open. Only
    // the two buttons pass a choice to onChoice.
    AlertDialog(
        onDismissRequest = {},
        title = { Text("Kontoverbindung?") },
        text = {
            Text("Deine Spots und Sichtungen mit deinem Untamed-Konto abgleichen? " +
                "In beide Richtungen, damit überall das Gleiche steht. Nur du kannst sie " +
                "sehen. Den Abgleich startest du selbst. Finanzen und Belege bleiben " +
                "immer auf dem Handy.")
        },
        confirmButton = { TextButton(onClick = { onChoice(true) }) { Text("Verbinden") } },
        dismissButton = {
            TextButton(onClick = { onChoice(false) }) { Text("Nur auf diesem Handy") }
        },
        containerColor = cardColor,
    )
}

/**
 * Offene Rückfragen aus dem Konto beantworten, wann immer der Anlass da ist:
 * eigene Daten unter fremdem Konto, neue Eintragsvorschläge, Einträge,
 * die an zwei Stellen verschieden geändert wurden. Leise sobald alles
 * beantwortet ist.
 */
@Composable
fun SyncQuestions(
    round: Int,
    onOpenSettings: () -> Unit,
    onChanged: () -> Unit,
) {
    val context = LocalContext.current
    // Bumped after an answer so that the remember below reads state again.
    var tick by remember { mutableStateOf(0) }
    // Holds the offer keys whose dialog was dismissed. The offer dialog stays silent until
    // state.offers holds a key that is not in this set.
    var acceptedFor by remember { mutableStateOf(setOf<String>()) }
    // Holds the conflict and web-deletion keys already shown. A new key makes the conflict dialog
    // appear again.
    var conflictsAnswered by remember { mutableStateOf(setOf<String>()) }
    // Set when the other-account dialog is dismissed or refused. It lasts only while this
    // composable stays in the composition.
    var adoptHandled by remember { mutableStateOf(false) }

    // The remember calls above run before this return, so the answered sets and adoptHandled are
    // kept while sync is off and are still there when it is turned back on.
    if (!FieldNotesSync.enabled(context)) return

    // Reads state only when round or tick changes, and reuses the same snapshot across other
    // recompositions.
    val state = remember(round, tick) { FieldNotesSync.state(context) }
    // This is a set union, so a key found in both maps counts once. Its size is the number shown
    // in the conflict dialog.
    val conflictKeys = state.conflicts.keys + state.webDeleted.keys

    // Shows at most one dialog at a time, in this order: other account, then offers, then
    // conflicts. A later dialog appears only once the earlier case no longer holds.
    when {
        // Eigene Daten im Handy, fremdes Konto angemeldet.
        state.otherAccount -> {
            // Returning here also skips the offer and conflict branches. While state.otherAccount
            // stays true after a refusal, this composable asks nothing else.
            if (adoptHandled) return
            AlertDialog(
                onDismissRequest = { adoptHandled = true },
                title = { Text("Fremdes Konto angemeldet") },
                text = {
                    Text("Auf diesem Handy sind schon Spots und Sichtungen, die zu einem "
                            + "anderen Konto gehören als das, mit dem du dich gerade anmeldest. "
                            + "Sie in dieses Konto übernehmen?")
                },
                confirmButton = {
                    TextButton(onClick = {
                        FieldNotesSync.adoptAccount(context)
                        tick++
                        onChanged()
                    }) { Text("Übernehmen") }
                },
                dismissButton = {
                    TextButton(onClick = { adoptHandled = true }) { Text("Nein") }
                },
                containerColor = cardColor,
            )
        }
        // Neue Eintragsvorschläge aus dem Photo Companion.
        (state.offers.keys - acceptedFor).isNotEmpty() -> {
            // Once any new key appears, the dialog lists every offer, including ones dismissed
            // before. Example: with offers {a, b} and acceptedFor {a, b}, nothing shows; if a new
            // offer c arrives, the title reads 3 Spots.
            val offers = state.offers.values.toList()
            // Dismissing records all current offer keys without deciding. Both buttons call
            // decideOffers for all keys, and only accepting calls onChanged.
            AlertDialog(
                onDismissRequest = { acceptedFor = state.offers.keys.toSet() },
                title = {
                    Text("${offers.size} Spots aus dem Photo Companion",
                        color = warmWhite, fontWeight = FontWeight.Bold)
                },
                text = {
                    Column(
                        modifier = Modifier.verticalScroll(rememberScrollState()),
                        verticalArrangement = Arrangement.spacedBy(4.dp),
                    ) {
                        Text("In deinem Konto liegen Spots, die noch nicht in " +
                            "Field Notes sind. Übernehmen? Sie bekommen eine " +
                            "Schutzstufe (Normal; mit geschützter Art im Text Gesperrt).",
                            color = secondaryText, fontSize = 14.sp)
                        // Each line shows an offer's map value, not its key.
                        offers.forEach {
                            Text("• $it", color = warmWhite, fontSize = 14.sp)
                        }
                    }
                },
                confirmButton = {
                    TextButton(onClick = {
                        FieldNotesSync.decideOffers(
                            context, state.offers.keys.toList(), accept = true)
                        tick++
                        onChanged()
                    }) { Text("Übernehmen") }
                },
                dismissButton = {
                    TextButton(onClick = {
                        FieldNotesSync.decideOffers(
                            context, state.offers.keys.toList(), accept = false)
                        tick++
                    }) { Text("Nein") }
                },
                containerColor = cardColor,
            )
        }
        // Einträge an zwei Stellen verschieden geändert (oder im Konto gelöscht).
        (conflictKeys - conflictsAnswered).isNotEmpty() -> {
            // Dismissing and both buttons store the same snapshot of conflictKeys, so the dialog
            // returns only when a key outside that snapshot appears.
            AlertDialog(
                onDismissRequest = { conflictsAnswered = conflictKeys },
                title = { Text("Abgleich nachfragen") },
                text = {
                    Text("${conflictKeys.size} Einträge wurden an zwei Stellen verschieden " +
                        "geändert oder im Konto gelöscht. Du findest sie in den Einstellungen " +
                        "unter „Abgleich mit deinem Konto“.",
                        color = secondaryText, fontSize = 14.sp)
                },
                confirmButton = {
                    TextButton(onClick = {
                        conflictsAnswered = conflictKeys
                        onOpenSettings()
                    }) { Text("Anschauen") }
                },
                dismissButton = {
                    TextButton(onClick = { conflictsAnswered = conflictKeys }) {
                        Text("Später")
                    }
                },
                containerColor = cardColor,
            )
        }
    }
}

/**
 * Rückfrage beim Speichern einer inzwischen veralteten Fassung:
 * die eigene Änderung speichern oder verwerfen.
 */
@Composable
fun StaleSaveDialog(
    onSave: () -> Unit,
    onDiscard: () -> Unit,
) {
    // Dismiss requests are ignored here, as in the consent dialog, so the caller gets exactly one
    // of onSave or onDiscard.
    AlertDialog(
        onDismissRequest = {},
        title = { Text("Ein anderes Gerät hat den Spot geändert") },
        text = {
            Text("Seit du ihn geöffnet hast, wurde der Spot woanders noch einmal gespeichert. "
                    + "Deine Änderung speichern (sie hat dann Vorrang), oder die andere Fassung behalten?")
        },
        confirmButton = { TextButton(onClick = onSave) { Text("Meine Änderung speichern") } },
        dismissButton = { TextButton(onClick = onDiscard) { Text("Andere Fassung behalten") } },
        containerColor = cardColor,
    )
}

/** Ein Feldwert für die Abgleich-Ansicht: Namen statt Kennungen, lang gekürzt. */
private fun shown(context: Context, field: String, value: String): String {
    // Checked first, so a blank spotId also shows as (leer) and skips the spot lookup.
    if (value.isBlank()) return "(leer)"
    if (field == "spotId") {
        // Reads every spot from SpotStore on each call and matches by id. An id with no matching
        // spot shows as anderer Spot. In the conflict list, this runs once per side for each
        // spotId field.
        return SpotStore(context).readAll().firstOrNull { it.id == value }?.name
            ?: "anderer Spot"
    }
    // Cuts the value to its first 200 characters and adds no marker. A 250-character note shows
    // its first 200 characters, and a 200-character note is shown whole.
    return if (value.length > 200) value.take(200) else value
}

/** Menschliche Namen der Felder. */
private val fieldNames = mapOf(
    "name" to "Name",
    "notes" to "Beschreibung / Notiz",
    "loc" to "Ort auf der Karte",
    "place" to "Ortsbezeichnung",
    "species" to "Art",
    "date" to "Datum",
    "time" to "Uhrzeit",
    "count" to "Anzahl",
    "behavior" to "Verhalten",
    "spotId" to "Spot",
)

/**
 * Full-width bold button for the settings question list, with a fixed dark container and
 * copperLight text.
 */
@Composable
private fun SmallButton(text: String, onClick: () -> Unit) {
    Button(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth(),
        colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF2A1F17), contentColor = copperLight),
    ) { Text(text, fontSize = 13.sp, fontWeight = FontWeight.Bold) }
}

/**
 * Die Konto-Verbindung: Ein-/Aus-Schalter und Rückfragen zu verschieden
 * geänderten, im Konto gelöschten und angebotenen Einträgen. Löschen auf
 * dem Handy erst nach Bestätigung; abgelehnte Angebote lassen sich
 * nachträglich übernehmen.
 */
@Composable
fun SyncSettings(round: Int, onSynced: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Read again whenever round changes, so a choice made elsewhere (the consent dialog) shows.
    var enabled by remember(round) { mutableStateOf(FieldNotesSync.enabled(context)) }
    // Like enabled, this is reset from the stored lastStatus when round changes. runNow also
    // replaces it with a progress text and later with the stored status.
    var status by remember(round) { mutableStateOf(FieldNotesSync.lastStatus(context)) }
    // Not keyed on round, so a run in progress keeps hiding the question list even if round
    // changes.
    var running by remember { mutableStateOf(false) }
    var refreshTick by remember { mutableStateOf(0) }
    // Holds the entry key and title that wait for delete confirmation. Null means no dialog is
    // shown.
    var confirmDelete by remember { mutableStateOf<Pair<String, String>?>(null) }

    // Read again when round changes or refreshTick is bumped. Every button and every finished run
    // bumps refreshTick.
    val state = remember(round, refreshTick) { FieldNotesSync.state(context) }

    // Local helper shared by the switch and the question buttons. The call inside launch is the
    // FieldNotesSync extension with a receiver, not this function.
    fun runNow() {
        // Set before launching, so the question list disappears on the same press and its buttons
        // cannot start a second run.
        running = true
        status = "Abgleich läuft …"
        // scope belongs to this composable. Leaving the screen cancels the coroutine, and the
        // lines after the sync call then do not run.
        scope.launch {
            FieldNotesSync.runNow(context)
            // Takes the text from lastStatus, not from the returned report, unlike
            // runSyncAndReport.
            status = FieldNotesSync.lastStatus(context)
            running = false
            refreshTick++
            onSynced()
        }
    }

    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("Abgleich mit deinem Konto", color = copperLight, fontSize = 18.sp,
            fontWeight = FontWeight.Bold)
        Text(
            "Spots und Sichtungen werden von selbst in beide Richtungen mit deinem Untamed-Konto " +
                "abgeglichen, auch mit der Webseite: beim Öffnen der App, nach jeder Änderung und " +
                "jede Minute, solange die App offen ist. Nur du kannst sie sehen. Finanzen und " +
                "Belege bleiben immer auf dem Handy.",
            color = secondaryText, fontSize = 13.sp,
        )

        Row(modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically) {
            Text(if (enabled) "Abgleich ist an" else "Abgleich ist aus",
                color = warmWhite, fontSize = 14.sp)
            // Updates local state and saves it through setMode at once. Turning sync on also
            // starts a run, while turning it off only hides the questions below.
            Switch(
                checked = enabled,
                onCheckedChange = {
                    enabled = it
                    FieldNotesSync.setMode(context, it)
                    if (it) runNow()
                },
                colors = SwitchDefaults.colors(
                    checkedThumbColor = Color(0xFF1A120C), checkedTrackColor = copper),
            )
        }

        // A blank status shows no line at all.
        if (status.isNotBlank()) {
            Text(status, color = secondaryText, fontSize = 12.sp)
        }

        // Offene Rückfragen aus dem Konto, solange kein Abgleich läuft.
        if (enabled && !running) {
            state.conflicts.values.forEach { conflict ->
                Text("Verschieden geändert · ${conflict.title}",
                    color = warmWhite, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                // Only the fields listed in conflict.fields are shown. A field with no entry in
                // fieldNames shows its raw key.
                conflict.fields.forEach { field ->
                    val name = fieldNames[field] ?: field
                    // A field missing on one side reads as empty and shows as (leer). mergeFields
                    // also treats missing keys as empty.
                    Text(
                        "$name\n" +
                            "Handy: ${shown(context, field, conflict.local[field].orEmpty())}\n" +
                            "Konto: ${shown(context, field, conflict.remote[field].orEmpty())}",
                        color = secondaryText, fontSize = 13.sp,
                    )
                }
                SmallButton("Handy behalten") {
                    // local and remote are the same two strings that mergeFields accepts as
                    // prefer. The choice is stored before the run starts.
                    FieldNotesSync.choose(context, conflict.key, "local")
                    // Bumped now so the snapshot is read again at once, and bumped again when the
                    // run finishes.
                    refreshTick++
                    runNow()
                }
                SmallButton("Konto übernehmen") {
                    FieldNotesSync.choose(context, conflict.key, "remote")
                    refreshTick++
                    runNow()
                }
            }
            // Any key that does not start with spot: is labelled as a sighting.
            state.webDeleted.forEach { (key, title) ->
                Text("Im Konto gelöscht · " +
                        (if (key.startsWith("spot:")) "Spot: " else "Sichtung: ") + title,
                    color = warmWhite, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                // Löschen erst nach Rückfrage.
                SmallButton("Auf dem Handy löschen") { confirmDelete = key to title }
                // Restoring is followed by a run. The keep-on-phone button below only refreshes
                // the view and starts no run.
                SmallButton("Wieder ins Konto hochladen") {
                    FieldNotesSync.restoreInAccount(context, key)
                    refreshTick++
                    runNow()
                }
                SmallButton("Nur auf dem Handy behalten") {
                    FieldNotesSync.keepOnPhone(context, key)
                    refreshTick++
                }
            }
            // Accepting applies to all offered keys at once. This list offers no per-spot choice
            // and no decline button.
            if (state.offers.isNotEmpty()) {
                Text("Aus dem Photo Companion: ${state.offers.values.joinToString(", ")}",
                    color = warmWhite, fontSize = 13.sp)
                SmallButton("Diese Spots übernehmen") {
                    FieldNotesSync.decideOffers(context, state.offers.keys.toList(), accept = true)
                    refreshTick++
                    runNow()
                }
            }
            // Declined offers stay listed and can still be accepted, all together, with the same
            // decideOffers call used for new offers.
            if (state.declined.isNotEmpty()) {
                Text("Nicht übernommen: ${state.declined.values.joinToString(", ")}",
                    color = secondaryText, fontSize = 13.sp)
                SmallButton("Doch übernehmen") {
                    FieldNotesSync.decideOffers(context, state.declined.keys.toList(), accept = true)
                    refreshTick++
                    runNow()
                }
            }
            // Same adoptAccount action as the dialog in SyncQuestions, but here a run follows.
            if (state.otherAccount) {
                Text("Die Daten auf dem Handy gehören zu einem anderen Konto.",
                    color = warmWhite, fontSize = 13.sp)
                SmallButton("In dieses Konto übernehmen") {
                    FieldNotesSync.adoptAccount(context)
                    refreshTick++
                    runNow()
                }
            }
        }
    }

    // Copied into a local val because a delegated var cannot be smart-cast to non-null.
    val pending = confirmDelete
    if (pending != null) {
        val (key, title) = pending
        // Composed outside the Column and its enabled and running check, so an open confirmation
        // stays visible even if a run starts. Confirming calls deleteLocally and onSynced but
        // starts no run.
        AlertDialog(
            onDismissRequest = { confirmDelete = null },
            title = { Text("Wirklich löschen?") },
            text = {
                Text("„$title“ ist im Konto schon gelöscht. Vor dem Löschen legt die App " +
                    "eine Kopie der Dateien im App-Speicher an.",
                    color = secondaryText, fontSize = 14.sp)
            },
            confirmButton = {
                TextButton(onClick = {
                    FieldNotesSync.deleteLocally(context, key)
                    confirmDelete = null
                    refreshTick++
                    onSynced()
                }) { Text("Löschen") }
            },
            dismissButton = {
                TextButton(onClick = { confirmDelete = null }) { Text("Abbrechen") }
            },
            containerColor = cardColor,
        )
    }
}
