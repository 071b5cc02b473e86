/*
 * Renders the archive from four caller-supplied lists, with one labelled block per non-empty list
 * and an empty-state card only when all four are empty. Tapping a row hands its item to the
 * matching callback. The composable keeps no state and changes nothing itself.
 */
package de.lanveria.fieldnotes

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

@Composable
fun NotesArchive(
    doneTasks: List<Entry>, finishedOrders: List<Rec>, pastAppts: List<Appt>, doneLists: List<ShopList>,
    onReopenTask: (Entry) -> Unit, onOpenOrder: (Rec) -> Unit, onOpenAppt: (Appt) -> Unit, onOpenList: (ShopList) -> Unit,
) {
    Heading("Archiv")
    Text("Erledigte Aufgaben, gelieferte Bestellungen, vergangene Termine und abgehakte Einkaufslisten. Antippen öffnet den Eintrag wieder.", color = secondaryText, fontSize = 13.sp)
    if (doneTasks.isEmpty() && finishedOrders.isEmpty() && pastAppts.isEmpty() && doneLists.isEmpty()) {
        Card { Text("Noch nichts im Archiv.", color = secondaryText) }
    }
    if (doneTasks.isNotEmpty()) {
        Label("Erledigte Aufgaben (Antippen = wieder öffnen)")
        doneTasks.forEach { t -> ListRow(t.title, t.body, "Wieder öffnen", onClick = { onReopenTask(t) }) }
    }
    if (finishedOrders.isNotEmpty()) {
        Label("Gelieferte und stornierte Bestellungen")
        // Order fields are read by key, and a missing key becomes an empty string. Blank merchant
        // or delivery parts are dropped before joining, so a lone value shows without a stray
        // separator.
        finishedOrders.forEach { r ->
            ListRow(r.values["produkt"] ?: "", listOf(r.values["haendler"] ?: "", r.values["lieferung"] ?: "").filter { it.isNotBlank() }.joinToString(" · "),
                r.values["status"] ?: "", onClick = { onOpenOrder(r) })
        }
    }
    if (pastAppts.isNotEmpty()) {
        Label("Vergangene und wahrgenommene Termine")
        // The time suffix is added only when time is non-blank, e.g. ", 14:00 Uhr". Attended picks
        // the badge "wahrgenommen" over "vorbei".
        pastAppts.forEach { a -> ListRow(a.title, formatDate(a.date) + if (a.time.isNotBlank()) ", ${a.time} Uhr" else "", if (a.attended) "wahrgenommen" else "vorbei", onClick = { onOpenAppt(a) }) }
    }
    if (doneLists.isNotEmpty()) {
        Label("Abgehakte Einkaufslisten (zum Wiederverwenden öffnen)")
        doneLists.forEach { l -> ListRow(l.title, "${l.items.size} Artikel", "erledigt", onClick = { onOpenList(l) }) }
    }
}
