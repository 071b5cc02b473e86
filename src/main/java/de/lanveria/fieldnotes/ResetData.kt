package de.lanveria.fieldnotes

import android.content.Context

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

import java.io.File

import org.json.JSONArray
import org.json.JSONObject

/**
 * Setzt die gespeicherten Daten dieses Handys zurück, ohne die App neu zu installieren.
 *
 * Zurückgesetzt wird pro Bereich: Notizen (Spots, Sichtungen, Notizen und Aufgaben, Einkaufslisten,
 * Termine und Projekte), Creator (Ideen, Videoprojekte, Kalender, Analytics) und Finanzen samt PIN.
 * Jeder Bereich hat einen eigenen Schalter und dazu einen Alles-Schalter.
 */

/** Dateien eines Bereichs, paarweise: Anzeigename und Dateiname. */
private val notesParts = listOf(
    "Spots" to "fieldnotes_spots.json",
    "Karten-Markierungen" to "fieldnotes_map_marks.json",
    "Sichtungen" to "fieldnotes_sightings.json",
    "Notizen und Aufgaben" to "fieldnotes_entries.json",
    "Einkaufslisten" to "fieldnotes_shopping.json",
    "Termine" to "fieldnotes_appointments.json",
    "Projekte" to "fieldnotes_life_projects.json",
)

private val creatorParts = listOf(
    "Ideen" to "fieldnotes_ideas.json",
    "Videoprojekte" to "fieldnotes_projects.json",
    "Kalender-Einträge" to "fieldnotes_calendar.json",
    "Analytics-Einträge" to "fieldnotes_analytics.json",
)

/** Wieviele Einträge eine Store-Datei enthält; die Dateien sind JSON-Listen oder Objekte, je nach Store. */
private fun countIn(context: Context, name: String): Int {
    // A missing or unreadable file counts as 0.
    val text = runCatching { File(context.applicationContext.filesDir, name).readText().trim() }
        .getOrElse { return 0 }
    // Malformed JSON also counts as 0. For an object, length() is its number of keys: "[{},{}]"
    // gives 2, and {"a":1} gives 1.
    return runCatching { if (text.startsWith("[")) JSONArray(text).length() else JSONObject(text).length() }
        .getOrDefault(0)
}

/**
 * Zero counts are dropped, so ("Spots",3) and ("Sichtungen",0) give "3 Spots". If every count is
 * zero the result is "", which callers read as nothing stored.
 */
private fun listOfCounts(parts: List<Pair<String, Int>>): String =
    parts.filter { it.second > 0 }.joinToString(", ") { "${it.second} ${it.first}" }

fun describeNotes(context: Context): String =
    listOfCounts(notesParts.map { (label, name) -> label to countIn(context, name) })

/**
 * A kind missing from recordKinds is shown under its raw key.
 */
fun describeCreator(context: Context): String =
    listOfCounts(
        creatorParts.map { (label, name) -> label to countIn(context, name) } +
            // Dazu die Datensätze aus dem RecordStore, nach Art gezählt.
            RecordStore(context).all()
                .groupBy { it.kind }
                .map { (kind, records) ->
                    (recordKinds.firstOrNull { it.key == kind }?.title ?: kind) to records.size
                },
    )

/** Anzahl der Buchungen als Text, oder leer, wenn keine gespeichert sind. */
fun describeFinance(context: Context): String {
    val count = FinanceStore(context).all().size
    // An empty result lets finish and the "Alles" summary treat the area as empty.
    return if (count > 0) "$count Buchungen" else ""
}

/** Löscht den Notizen-Bereich mitsamt seiner Merker; gibt kurz an, was weg ist. */
fun resetNotes(context: Context): String {
    // The summary is counted before the files are deleted; counted afterwards it would always be
    // empty.
    val summary = describeNotes(context)
    // Vor dem Löschen der Datei die Erinnerungen der Termine aus dem System holen.
    AppointmentStore(context).all().forEach { runCatching { cancelReminders(context, it) } }
    (notesParts.map { it.second } +
        listOf("fieldnotes_sync_state.json", "fieldnotes_sync_deleted.json")).forEach {
        // The result of delete() is ignored, so a file that is already missing is not an error.
        File(context.applicationContext.filesDir, it).delete()
    }
    return summary
}

/**
 * Entfernt zu jeder Bestellung auch ihre Ausgaben in den Finanzen, dann die Creator-Dateien
 * und die Datensätze.
 */
fun resetCreator(context: Context): String {
    // Counted before deleting, like resetNotes. The order ids come from the RecordStore, so their
    // expenses must be removed before fieldnotes_records.json is deleted.
    val summary = describeCreator(context)
    val store = FinanceStore(context)
    RecordStore(context).all()
        .filter { it.kind == "bestellungen" }
        .forEach { runCatching { store.removeOrder(it.id) } }
    (creatorParts.map { it.second } + listOf("fieldnotes_records.json")).forEach {
        File(context.applicationContext.filesDir, it).delete()
    }
    return summary
}

/** Löscht die Finanz-Buchungen und die PIN und sperrt die Finanzen wieder. */
fun resetFinance(context: Context): String {
    // Counted before clear(), otherwise it would always report nothing.
    val summary = describeFinance(context)
    FinanceStore(context).clear()
    FinanceLock(context).clear()
    // Clearing the PIN alone does not relock the area; this call relocks it.
    FinanceLock.unlocked = false
    return summary
}

@Composable
fun ResetDataSettings(onChanged: () -> Unit) {
    val context = LocalContext.current
    // Die Zähler werden nur nach einem Löschvorgang neu gelesen; refresh zählt diese Vorgänge.
    var refresh by remember { mutableStateOf(0) }
    var done by remember { mutableStateOf<String?>(null) }
    // Keyed on refresh, so the counts are read again only after a deletion and not on every
    // recomposition.
    val notes = remember(refresh) { describeNotes(context) }
    val creator = remember(refresh) { describeCreator(context) }
    val finance = remember(refresh) { describeFinance(context) }

    /** Die abschließende Meldung eines Löschvorgangs; "" meint: es war schon leer. */
    fun finish(label: String, summary: String) {
        // A blank or whitespace-only summary produces the "nothing to delete" message.
        done = if (summary.isBlank()) "$label: Es war nichts zu löschen." else "$label: $summary gelöscht."
        refresh++
        onChanged()
    }

    Text("Daten zurücksetzen", color = copperLight, fontSize = 18.sp, fontWeight = FontWeight.Bold)
    Text(
        "Zum Beispiel, um nach dem Testen neu anzufangen. Es wird immer nur auf diesem Handy gelöscht.",
        color = secondaryText, fontSize = 13.sp,
    )

    // This is read on every recomposition, so the sync note follows the current setting.
    val synced = FieldNotesSync.enabled(context)
    val syncNote = if (synced) {
        " Weil der Abgleich an ist, holt die App Spots und Sichtungen aus deinem Konto beim nächsten Abgleich wieder."
    } else {
        ""
    }
    DeleteButton(
        "Notizen zurücksetzen",
        (if (notes.isBlank()) "Hier ist nichts gespeichert."
         else "Gelöscht werden: $notes.") +
            " Das lässt sich nicht rückgängig machen. Es wird nur auf diesem Handy gelöscht; " +
            "dein Konto und deine Ausrüstung bleiben." + syncNote,
        { finish("Notizen", resetNotes(context)) },
    )
    DeleteButton(
        "Finanzen zurücksetzen",
        (if (finance.isBlank()) "Es sind keine Buchungen gespeichert. Die PIN wird gelöscht."
         else "Gelöscht werden: $finance und die PIN.") +
            " Das lässt sich nicht rückgängig machen. Es wird nur auf diesem Handy gelöscht; " +
            "dein Konto und deine Ausrüstung bleiben.",
        { finish("Finanzen", resetFinance(context)) },
    )
    DeleteButton(
        "Creator zurücksetzen",
        (if (creator.isBlank()) "Hier ist nichts gespeichert."
         else "Gelöscht werden: $creator. Bestellungen und ihre Ausgaben in Finanzen werden mitentfernt.") +
            " Das lässt sich nicht rückgängig machen. Es wird nur auf diesem Handy gelöscht; " +
            "dein Konto und deine Ausrüstung bleiben.",
        { finish("Creator", resetCreator(context)) },
    )
    DeleteButton(
        "Alles zurücksetzen",
        "Gelöscht werden die Bereiche Notizen, Creator und Finanzen (auch die PIN). " +
            "Das lässt sich nicht rückgängig machen. Es wird nur auf diesem Handy gelöscht; " +
            "dein Konto und deine Ausrüstung bleiben.$syncNote",
        {
            // Order matters: resetCreator removes the orders' expenses from the finances first, so
            // the finance count taken afterwards leaves those bookings out. Blank summaries are
            // dropped, so if all three areas were empty the text is "" and finish reports that
            // nothing was there.
            finish(
                "Alles",
                listOf(resetNotes(context), resetCreator(context), resetFinance(context))
                    .filter { it.isNotBlank() }.joinToString(", "),
            )
        },
    )

    // The dialog stays open while done is non-null; both dismissing it and confirming it clear
    // done.
    done?.let { message ->
        AlertDialog(
            onDismissRequest = { done = null },
            containerColor = cardColor,
            confirmButton = {
                TextButton(onClick = { done = null }) { Text("Verstanden") }
            },
            title = { Text("Erledigt") },
            text = {
                Text(
                    "$message\n\nDein Konto und deine Ausrüstung sind unverändert.",
                    color = secondaryText, fontSize = 14.sp,
                )
            },
        )
    }
}
