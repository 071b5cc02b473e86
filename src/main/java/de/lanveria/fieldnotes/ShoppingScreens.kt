/*
 * Renders the shopping-list overview and the editor for a single list with Compose. ShoppingLists
 * only displays the lists and hands every action back through its callbacks. ShoppingEditor keeps
 * a working copy of title, items and list type in remembered state and switches between an input
 * mode (store chips, catalog tiles, free text, dictation) and a summary mode. Checking or removing
 * a cart entry reports at once through onPersist, while leaving the editor goes through onSave or
 * onDelete. Catalog and cart share the three-per-row Tile, and countOf and qtyLabel turn the
 * free-text quantity into counts and badge text.
 */
package de.lanveria.fieldnotes

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Stateless: what add, scan, open and copy do is left to the caller's callbacks, and the lists
 * come in already loaded.
 */
@Composable
fun ShoppingLists(
    lists: List<ShopList>,
    onAdd: () -> Unit,
    onScan: () -> Unit,
    onOpen: (ShopList) -> Unit,
    onCopy: (ShopList) -> Unit,
) {
    Heading("Einkauf")
    Text(
        "Mehrere Listen mit Mengen. Abhaken, was im Korb liegt.",
        color = secondaryText, fontSize = 13.sp,
    )
    PrimaryButton("＋ Neue Einkaufsliste", onAdd)
    SecondaryButton("🧾 Bon oder Rechnung scannen", onScan)
    // The hint card appears next to the buttons rather than in place of them; with no lists the
    // loops below render nothing.
    if (lists.isEmpty()) {
        Card {
            Text(
                "Noch keine Einkaufsliste. Lege die erste an: Mußt du zum Aldi, auf den Basar, zur Apotheke? Mehrere Listen statt einer Liste für alles.",
                color = secondaryText, fontSize = 13.sp,
            )
        }
    }
    lists.forEach { s ->
        val open = s.items.count { !it.done }
        // Example: 5 items with 2 done gives "3 offen von 5". "erledigt" needs a non-empty list
        // with nothing open, so an empty list shows "Leer" and "›".
        ListRow(
            s.title,
            if (s.items.isEmpty()) "Leer" else "$open offen von ${s.items.size}",
            if (s.items.isNotEmpty() && open == 0) "erledigt" else "›",
        ) { onOpen(s) }
    }
    // Vorlagen-Idee: eine bestehende Liste als Ausgangspunkt kopieren.
    if (lists.isNotEmpty()) {
        Label("Neue Liste aus einer gespeicherten Liste")
        Text(
            "Kopiert alle Artikel in eine neue Liste, alles wieder offen. Zum Beispiel für den nächsten Wocheneinkauf.",
            color = secondaryText, fontSize = 13.sp,
        )
        // Every list gets a second row here; what the copy contains is decided entirely by onCopy.
        lists.forEach { s ->
            ListRow(s.title, "${s.items.size} Artikel", "Kopieren") { onCopy(s) }
        }
    }
}

/** Zahl der Einheiten eines Eintrags (nicht numerische Mengen wie "ca. 1 kg" zählen als 1). */
private fun ShopItem.countOf(): Int = qty.trim().toIntOrNull() ?: 1

/**
 * Integers above 1 become "×n", while 1, 0 or negatives give a blank label that callers replace or
 * drop. Other text is shown trimmed, e.g. "3" → "×3", " ca. 1 kg " → "ca. 1 kg".
 */
private fun ShopItem.qtyLabel(): String {
    val n = qty.trim().toIntOrNull()
    return if (n != null) {
        if (n > 1) "×$n" else ""
    } else {
        qty.trim()
    }
}

@Composable
fun ShoppingEditor(
    initial: ShopList,
    isNew: Boolean,
    onPersist: (ShopList) -> Unit,
    onSave: (ShopList) -> Unit,
    onDelete: (ShopList) -> Unit,
    onCancel: () -> Unit,
) {
    // Editor-Zustand:
    //  - summaryMode: nach "Fertig" sehen wir eine Zusammenfassung statt Eingabe.
    val name = remember { mutableStateOf(initial.title) }
    // The editor works on its own copy of initial.items; remember has no key, so a different
    // initial passed in later is ignored while this editor stays composed.
    val items = remember { mutableStateListOf<ShopItem>().apply { addAll(initial.items) } }
    val newItem = remember { mutableStateOf("") }
    val newQty = remember { mutableStateOf("") }
    val hideDone = remember { mutableStateOf(false) }
    // Only "food" counts as Lebensmittel; every other value is treated as Andere below.
    val listType = remember { mutableStateOf(initial.type) }
    val search = remember { mutableStateOf("") }
    // "Alle" is the no-filter value for the catalog categories.
    val category = remember { mutableStateOf("Alle") }
    val err = remember { mutableStateOf<String?>(null) }
    // Neue Liste: direkt in der Eingabe. Bestehende Listen mit Artikeln: Zusammenfassung.
    val summaryMode = remember { mutableStateOf(!isNew && initial.items.isNotEmpty()) }

    // Silently does nothing while the title is blank; copying from initial keeps the list's other
    // fields.
    val persist = { if (name.value.isNotBlank()) onPersist(initial.copy(title = name.value.trim(), items = items.toList(), type = listType.value)) }
    // The quantity is stored trimmed and may be empty; both fields are cleared only after an item
    // was actually added.
    val addItem = { if (newItem.value.isNotBlank()) { items.add(ShopItem(newItem.value.trim(), newQty.value.trim(), false)); newItem.value = ""; newQty.value = "" } }
    // Bekannten Artikel +1 zählen (erhöht die Menge bzw. legt ein Stück neu an).
    fun plus(s: String) {
        // Matching is case-insensitive and takes the first hit. Example: "milch" with "Milch" at
        // qty "2" becomes "3" and is reopened; a qty like "ca. 1 kg" counts as 1 and becomes "2".
        val i = items.indexOfFirst { it.name.equals(s, ignoreCase = true) }
        if (i >= 0) items[i] = items[i].copy(qty = (items[i].countOf() + 1).toString(), done = false)
        else items.add(ShopItem(s, "1", false))
    }
    // Ein Stück weniger (bei Null wird der Eintrag entfernt).
    fun minus(s: String) {
        // Mirror of plus: "3" becomes "2", while "1" or any non-numeric quantity removes the
        // entry. Neither plus nor minus persists; that happens on Fertig or Speichern.
        val i = items.indexOfFirst { it.name.equals(s, ignoreCase = true) }
        if (i < 0) return
        val c = items[i].countOf()
        if (c > 1) items[i] = items[i].copy(qty = (c - 1).toString()) else items.removeAt(i)
    }

    TextButton(onClick = onCancel) { Text("‹ Zurück zur Übersicht", color = copperLight) }
    Heading(if (isNew) "Neue Einkaufsliste" else "Einkaufsliste")

    // Summary mode hides every input section; the cart further down is shown in both modes.
    if (!summaryMode.value) {
        Label("Geschäft wählen (setzt den Namen) oder selbst tippen")
        // Picking a chip replaces the whole name and clears a pending error.
        ChipRow(
            listOf("Aldi", "Lidl", "Netto", "Edeka", "Rewe", "Kaufland", "Penny", "dm", "Rossmann", "Wocheneinkauf"),
            name.value, { name.value = it; err.value = null },
        )
        OutlinedTextField(
            value = name.value, onValueChange = {
                name.value = it; err.value = null
            },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Name der Liste") }, singleLine = true, colors = fieldColors(),
        )
    } else {
        Text(name.value, color = warmWhite, fontSize = 18.sp, fontWeight = FontWeight.Bold)
    }

    // Art der Liste: Lebensmittel oder Andere, jeweils mit eigenem Katalog.
    if (!summaryMode.value) {
        Label("Art der Liste")
        val typeLabel = if (listType.value == "food") "Lebensmittel" else "Andere"
        // Switching type resets category and search because the other catalog has different
        // categories; items already in the cart stay.
        ChipRow(listOf("Lebensmittel", "Andere"), typeLabel) {
            listType.value = if (it == "Lebensmittel") "food" else "other"
            category.value = "Alle"; search.value = ""
        }
        // Each catalog entry pairs a category name (first) with its items (second).
        val catalog = if (listType.value == "food") foodCatalog else otherCatalog

        // Katalog als Kacheln: groß, Emoji darüber, drei pro Reihe. Mit Zählbadge und −.
        Label(if (listType.value == "food") "Lebensmittel antippen" else "Artikel antippen")
        Text(
            if (listType.value == "food")
                "Jedes Antippen legt eines in den Wagen: 3× auf Äpfel tippen ergibt 3 Äpfel. Mit dem − auf der Kachel nimmst du eines wieder weg."
            else
                "Jedes Antippen legt eines in den Wagen: 2× auf Batterien tippen ergibt 2 Batterien. Mit dem − auf der Kachel nimmst du eines wieder weg.",
            color = secondaryText, fontSize = 13.sp,
        )
        OutlinedTextField(
            value = search.value, onValueChange = { search.value = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Artikel suchen (z.B. Fahrrad, Banane, Batterie)") },
            trailingIcon = {
                if (search.value.isNotEmpty()) Text(
                    "✕", color = copperLight, fontSize = 20.sp,
                    modifier = Modifier.clickable { search.value = "" }.padding(12.dp),
                )
            },
            singleLine = true, colors = fieldColors(),
        )
        ChipRow(listOf("Alle") + catalog.map { it.first }, category.value) { category.value = it }
        // Query and item names go through the same foldForSearch; an empty query keeps every item.
        val q = foldForSearch(search.value.trim())
        val foods = catalog.filter { category.value == "Alle" || it.first == category.value }
            .flatMap { it.second }
            .filter { q.isEmpty() || foldForSearch(it.name).contains(q) }
            .distinctBy { it.name }
        if (foods.isEmpty()) {
            Text(
                "Nichts gefunden. Du kannst den Artikel unten selbst hinzufügen.",
                color = secondaryText, fontSize = 13.sp,
            )
        }
        // 3-spaltige Kacheln: Emoji, Name, Bestand als Zählbadge, − zum Rausnehmen.
        foods.chunked(3).forEach { row ->
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                row.forEach { food ->
                    val existing = items.firstOrNull { it.name.equals(food.name, ignoreCase = true) }
                    // This local name shadows the list-name state, so the lambdas below capture
                    // the catalog item name.
                    val name = food.name
                    Tile(
                        emoji = food.emoji, name = name,
                        badge = existing?.let { it.qtyLabel().ifBlank { "×1" } },
                        active = existing != null,
                        modifier = Modifier.weight(1f),
                        onClick = { plus(name) },
                        onMinus = if (existing != null) ({ minus(name) }) else null,
                    )
                }
                // Pads the last row so tiles keep a third of the width; 7 items give rows of 3, 3
                // and 1, the last with 2 spacers.
                repeat(3 - row.size) { Spacer(Modifier.weight(1f)) }
            }
        }
    }

    // Eigener Artikel von Hand oder per Diktat.
    if (!summaryMode.value) {
        Label("Eigener Artikel (🎙: zum Beispiel „Milch, Eier und Brot“ legt alle drei auf die Liste)")
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            // Dictation splits on commas and the whole words "und" and "plus", capitalizes each
            // part and counts it via plus: "Milch, Eier und Brot" adds three entries, and naming
            // an item twice gives 2.
            OutlinedTextField(
                value = newItem.value, onValueChange = { newItem.value = it },
                modifier = Modifier.weight(1f), label = { Text("Artikel") },
                trailingIcon = {
                    DictationButton { spoken ->
                        // "Milch, Eier und Brot" legt alle drei auf die Liste.
                        spoken.split(Regex(",|\\bund\\b|\\bplus\\b")).map { it.trim() }.filter { it.isNotEmpty() }.forEach { part ->
                            plus(part.replaceFirstChar { ch -> ch.uppercase() })
                        }
                    }
                },
                singleLine = true, colors = fieldColors(),
            )
            // This quantity is used only by addItem; tiles and dictation always count in whole
            // pieces.
            OutlinedTextField(
                value = newQty.value, onValueChange = { newQty.value = it },
                modifier = Modifier.width(96.dp), label = { Text("Menge") }, singleLine = true, colors = fieldColors(),
            )
        }
        SecondaryButton("＋ Artikel hinzufügen") { addItem() }

        // „Fertig" führt zur Zusammenfassung.
        PrimaryButton("Fertig, Einkauf starten") {
            // Pending typed text is added first so it counts toward the non-empty check. The name
            // is checked before the items, and persisting and switching happen only when both
            // pass.
            addItem()
            when {
                name.value.isBlank() -> err.value = "Bitte einen Namen für die Liste eingeben."
                items.isEmpty() -> err.value = "Bitte zuerst Artikel auswählen."
                else -> { persist(); summaryMode.value = true }
            }
        }
        err.value?.let { Text(it, color = errorColor, fontSize = 13.sp) }
    }

    // Detailansicht: die Liste mit abhakbaren Artikeln und Aktionen.
    Label("Im Einkaufswagen (antippen = abhaken)")
    // Indices are taken before filtering and sorting so taps address the right entry in items; the
    // sort is stable, so open and done entries each keep their order.
    val visible = items.withIndex().filter { !(hideDone.value && it.value.done) }
        .sortedBy { it.value.done } // Offene zuerst, erledigte ans Ende
    if (items.isEmpty()) {
        Card { Text("Noch leer. Tippe die Artikel darüber an oder füge sie von Hand hinzu.", color = secondaryText, fontSize = 13.sp) }
    }
    // Einkaufswagen als Kacheln: ✓ statt dem Emoji zeigt erledigte, ✕ entfernt.
    visible.chunked(3).forEach { row ->
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Toggling and removing write through persist at once, unlike plus and minus; with a
            // blank name that persist does nothing.
            row.forEach { (idx, it) ->
                Tile(
                    emoji = emojiByName[it.name.lowercase()] ?: "🛒",
                    name = it.name,
                    badge = it.qtyLabel().ifBlank { null },
                    active = !it.done,
                    modifier = Modifier.weight(1f),
                    onClick = { items[idx] = it.copy(done = !it.done); persist() },
                    onMinus = null,
                    done = it.done,
                    onRemove = { items.removeAt(idx); persist() },
                )
            }
            // Same padding as the catalog rows.
            repeat(3 - row.size) { Spacer(Modifier.weight(1f)) }
        }
    }
    if (items.any { it.done }) {
        SecondaryButton(if (hideDone.value) "Erledigte anzeigen" else "Erledigte ausblenden") { hideDone.value = !hideDone.value }
        // Reopens every item, then persists once.
        SecondaryButton("Alles wieder offen (für den nächsten Einkauf)") { items.indices.forEach { items[it] = items[it].copy(done = false) }; persist() }
    }

    // Chain detection checks whole words ignoring case in the order listed, so "Rewe Südstadt"
    // yields "Rewe"; "Wocheneinkauf" is not in this list and gets no route button.
    if (summaryMode.value) {
        // Erkennt eine Filialkette im Namen (Aldi, Rewe …) und bietet die nächste Filiale zum Ansteuern an.
        val chain = listOf("Aldi", "Lidl", "Netto", "Edeka", "Rewe", "Kaufland", "Penny", "dm", "Rossmann")
            .firstOrNull { Regex("\\b" + it + "\\b", RegexOption.IGNORE_CASE).containsMatchIn(name.value) }
        if (chain != null) {
            // The first lambda loads nearby places filtered for the chain, the second opens the
            // map search for the chain name by car.
            RouteButtons("Nächste Filiale: Route auf der Karte", { ctx -> poiNearby(ctx, chainFilters(chain)) }) { c ->
                openGoogleMapsText(c, chain, TravelMode.CAR, true)
            }
        }
        // Only the mode changes; the items remain as edited.
        SecondaryButton("Liste bearbeiten (Artikel ändern)") { summaryMode.value = false }
    } else {
        // Unlike Fertig this requires only a name and accepts an empty list, and it reports
        // through onSave, not onPersist.
        SecondaryButton("Speichern und schließen") { addItem(); if (name.value.isBlank()) err.value = "Bitte einen Namen für die Liste eingeben." else onSave(initial.copy(title = name.value.trim(), items = items.toList(), type = listType.value)) }
        // Delete passes the list as it came in, not the edited state.
        if (!isNew) DeleteButton("Liste löschen", "Die Liste mit allen Artikeln wird endgültig gelöscht.") { onDelete(initial) }
    }
}

// Eine große Kachel im Emoji-Stil. Optional mit
// einem Zählbadge und einem −, um ein Stück wieder rauszunehmen.
@Composable
private fun RowScope.Tile(
    emoji: String,
    name: String,
    badge: String?,
    active: Boolean,
    modifier: Modifier,
    onClick: () -> Unit,
    onMinus: (() -> Unit)?,
    done: Boolean = false,
    onRemove: (() -> Unit)? = null,
) {
    // Active tiles get the raised background and a thicker copper border; the whole tile is
    // clickable, while − and ✕ carry their own click targets inside it.
    Column(
        modifier
            .clip(RoundedCornerShape(14.dp))
            .background(if (active) cardRaised else cardColor)
            .border(
                width = if (active) 2.dp else 1.dp,
                color = if (active) copper else borderColor,
                shape = RoundedCornerShape(14.dp),
            )
            .clickable(onClick = onClick)
            .padding(horizontal = 4.dp, vertical = 8.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Done entries swap the emoji for ✓ and strike the name through.
        Text(if (done) "✓" else emoji, color = if (done) copper else warmWhite, fontSize = 30.sp)
        Text(
            name,
            color = if (done) secondaryText else if (active) copperLight else warmWhite,
            fontSize = 12.sp, textDecoration = if (done) TextDecoration.LineThrough else null,
            fontWeight = if (active) FontWeight.Bold else FontWeight.Normal,
            maxLines = 1,
        )
        if (badge != null) {
            Text(badge, color = copperLight, fontSize = 13.sp, fontWeight = FontWeight.Bold)
        }
        // − and ✕ appear only when their callback is given: − for catalog items already in the
        // cart, ✕ for cart entries.
        if (onMinus != null) Text(
            "−", color = copperLight, fontSize = 22.sp, fontWeight = FontWeight.Bold,
            modifier = Modifier.clickable(onClick = onMinus).padding(horizontal = 18.dp),
        )
        if (onRemove != null) Text(
            "✕", color = secondaryText, fontSize = 14.sp,
            modifier = Modifier.clickable(onClick = onRemove).padding(horizontal = 14.dp, vertical = 2.dp),
        )
    }
}
