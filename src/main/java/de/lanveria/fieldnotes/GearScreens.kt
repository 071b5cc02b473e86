/*
 * Compose screens let the user pick, list, create, change and delete gear items from their
 * account. GearPicker and GearOverview both show `loader.cached()` at once, then replace it with a
 * fetch on `Dispatchers.IO`. If the fetch fails they keep the cached list and show an offline or
 * error line. GearOverview swaps its whole content for GearEditor while `editing` is set, and a
 * `true` result from the editor bumps `reload` to fetch again. GearEditor copies the stored JSON
 * payload, overwrites only the fields of the chosen type after checking them, and hands the result
 * to GearSaveFlow or GearDeleteFlow.
 */
package de.lanveria.fieldnotes

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.*
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Each Triple holds a chip label, a width in mm and a height in mm. The editor stores the label as
 * `format` and looks it up again by exact string. On save it writes the two numbers as
 * `sensorWidthMm` and `sensorHeightMm`. The first entry is the default when nothing else matches.
 */
private val cameraFormats: List<Triple<String, Double, Double>> = listOf(
    Triple("Vollformat", 36.0, 24.0),
    Triple("APS-C (ca. 23,5 × 15,6 mm)", 23.5, 15.6),
    Triple("APS-C Canon (22,3 × 14,9 mm)", 22.3, 14.9),
    Triple("Micro Four Thirds", 17.3, 13.0),
    Triple("1 Zoll", 13.2, 8.8),
    Triple("Mittelformat 44 × 33 mm", 44.0, 33.0),
)

/**
 * Film formats have the same Triple shape as cameraFormats and are used when the camera is analog.
 * Their width and height are written to the sensor fields exactly as listed here.
 */
private val analogFormats: List<Triple<String, Double, Double>> = listOf(
    Triple("Kleinbild (36 × 24 mm)", 36.0, 24.0),
    Triple("Mittelformat 6 × 4,5", 56.0, 41.5),
    Triple("Mittelformat 6 × 6", 56.0, 56.0),
    Triple("Mittelformat 6 × 7", 56.0, 69.0),
    Triple("Mittelformat 6 × 9", 56.0, 84.0),
)

/**
 * The first value of each pair is the stored `kind` code and the second is the chip label. The
 * editor maps both ways with `first`, so a stored accessory kind must be one of these codes.
 */
private val accessoryKinds: List<Pair<String, String>> = listOf(
    "ND_FILTER" to "ND-Filter", "POLARIZER" to "Polfilter",
    "GRADUATED_FILTER" to "Verlaufsfilter", "UV_FILTER" to "UV-/Schutzfilter",
    "OTHER_FILTER" to "Sonstiger Filter", "TRIPOD" to "Stativ / Kopf",
    "REMOTE" to "Fernauslöser", "BATTERY" to "Akku / Ladegerät",
    "MEMORY_CARD" to "Speicherkarte", "BAG" to "Tasche / Rucksack",
    "LIGHTING" to "Blitz / Licht", "CLEANING" to "Reinigung",
    "SUPPORT" to "Stütze / Klemme", "OTHER" to "Sonstiges (zum Beispiel Mikrofon)",
)

/** Mehrfachauswahl der eigenen Ausrüstung. */
@Composable
fun GearPicker(loader: GearLoader, selected: SnapshotStateList<String>) {
    // Starting from the cache puts known items on screen before the fetch returns.
    var items by remember { mutableStateOf(loader.cached()) }
    var status by remember { mutableStateOf("Lade Ausrüstung aus deinem Konto …") }
    var loaded by remember { mutableStateOf(false) }

    // The effect runs once when the picker enters composition. `status` takes the value of the try
    // expression: an empty string after a successful fetch, otherwise a message that depends on
    // whether any cached items remain.
    LaunchedEffect(Unit) {
        status = try {
            items = withContext(Dispatchers.IO) { GearPickerFetch(loader).execute() }
            ""
        } catch (_: Exception) {
            if (items.isEmpty()) "Ausrüstung konnte nicht geladen werden (keine Verbindung oder " +
                "Anmeldung abgelaufen)." else "Offline: zuletzt geladener Stand."
        }
        // `loaded` is set after success or failure, so the hints below wait for the first fetch
        // attempt to finish.
        loaded = true
    }

    Text("Aus deinem Konto auswählen", color = secondaryText, fontSize = 12.sp)
    if (status.isNotBlank()) Text(status, color = secondaryText, fontSize = 12.sp)
    // With all three conditions, this shows only after a successful fetch returned nothing; a
    // failed fetch leaves a non-blank status instead.
    if (loaded && items.isEmpty() && status.isBlank()) {
        Text("In deinem Konto ist noch keine Ausrüstung angelegt. Du kannst sie zum Beispiel " +
            "in der Photo Companion anlegen.", color = secondaryText, fontSize = 12.sp)
    }

    // Groups follow the order of `gearTypeTitles`. Items whose type is not listed there are not
    // shown, and types without items get no heading.
    for ((type, title) in gearTypeTitles) {
        val group = items.filter { it.type == type }
        if (group.isEmpty()) continue
        Text(title, color = copperLight, fontSize = 13.sp, modifier = Modifier.padding(top = 6.dp))
        group.forEach { item ->
            val checked = item.id in selected
            // Tapping the whole row toggles the id using the `checked` value from this
            // composition. The checkbox callback instead uses the new state it receives.
            Row(
                Modifier.fillMaxWidth().clickable {
                    if (checked) selected.remove(item.id) else selected.add(item.id)
                },
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Checkbox(
                    checked, { on -> if (on) selected.add(item.id) else selected.remove(item.id) },
                    colors = CheckboxDefaults.colors(
                        checkedColor = copper, uncheckedColor = secondaryText,
                        checkmarkColor = Color(0xFF1A120C),
                    ),
                )
                Column(Modifier.weight(1f)) {
                    Text(item.name, color = warmWhite, fontSize = 14.sp)
                    if (item.detail.isNotBlank()) {
                        Text(item.detail, color = secondaryText, fontSize = 12.sp)
                    }
                }
            }
        }
    }

    // This counts selected ids that match no loaded item. For example, selected [a, b, c] with
    // only a loaded gives 2. The message needs a non-empty list, so an empty offline start does
    // not report every selection as missing.
    val selectedMissing = selected.count { id -> items.none { it.id == id } }
    if (loaded && selectedMissing > 0 && items.isNotEmpty()) {
        Text("$selectedMissing gewähltes Gerät ist im Konto nicht mehr vorhanden.",
            color = secondaryText, fontSize = 12.sp)
    }
}

/** Ausrüstung in Field Notes: das ganze Konto zeigen, eigene Geräte anlegen, ändern und löschen. */
@Composable
fun GearOverview(loader: GearLoader, prefill: GearPrefill? = null, onPrefillUsed: () -> Unit = {}) {
    // This follows the same cache-first pattern as GearPicker.
    var items by remember { mutableStateOf(loader.cached()) }
    var status by remember { mutableStateOf("Lade Ausrüstung aus deinem Konto …") }
    var loaded by remember { mutableStateOf(false) }
    // Each increment changes the key of the effect below, which restarts the fetch.
    var reload by remember { mutableStateOf(0) }
    // The type is paired with the item being edited, and a null item means a new entry. A prefill
    // opens the editor for its type right away.
    var editing by remember { mutableStateOf<Pair<String, GearItem?>?>(prefill?.let { it.type to null }) }
    // Die Vorbelegung der ersten Anzeige bleibt für den ersten Editor erhalten.
    var initialPrefill by remember { mutableStateOf(prefill) }

    // Eine Vorbelegung wird nur einmal verwendet.
    LaunchedEffect(Unit) { if (prefill != null) onPrefillUsed() }

    // This matches the picker's load, but it runs again whenever `reload` changes.
    LaunchedEffect(reload) {
        status = try {
            items = withContext(Dispatchers.IO) { GearOverviewFetch(loader).execute() }
            ""
        } catch (_: Exception) {
            if (items.isEmpty()) "Ausrüstung konnte nicht geladen werden (keine Verbindung oder " +
                "Anmeldung abgelaufen)." else "Offline: zuletzt geladener Stand."
        }
        loaded = true
    }

    // While an edit is open, the editor is the only content. Its callback closes it and drops the
    // prefill so that a later "+ Neu" starts empty. A changed result triggers a refetch.
    editing?.let { (type, item) ->
        GearEditor(type, item, loader, initialPrefill) { changed ->
            editing = null
            initialPrefill = null
            if (changed) reload += 1
        }
        // Returning here skips the list for this composition.
        return
    }

    Heading("Meine Ausrüstung")
    Text(
        "Alles, was in deinem Untamed-Konto angelegt ist. Neue Geräte erscheinen nach dem " +
            "Abgleich auch in der Photo Companion und im Shutter Guide. Bestehende Geräte " +
            "bleiben unverändert, ändern und löschen kannst du hier nur, was du in Field Notes " +
            "selbst angelegt hast.",
        color = secondaryText, fontSize = 12.sp,
    )
    if (status.isNotBlank()) Text(status, color = secondaryText, fontSize = 12.sp)
    if (loaded && items.isEmpty() && status.isBlank()) {
        Text("Noch keine Ausrüstung im Konto angelegt.", color = secondaryText, fontSize = 13.sp)
    }

    // Unlike the picker, every type gets a header with its count and a "+ Neu" action, even when
    // the group is empty.
    for ((type, title) in gearTypeTitles) {
        val group = items.filter { it.type == type }
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.weight(1f)) { Label("$title (${group.size})") }
            Text("＋ Neu", color = copperLight, fontSize = 14.sp,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.clickable { editing = type to null }.padding(8.dp))
        }
        if (group.isEmpty()) Text("Keine Einträge.", color = secondaryText, fontSize = 12.sp)
        group.forEach { item ->
            val own = loader.isOwn(item.id)
            Box(Modifier.fillMaxWidth().then(
                if (own) Modifier.clickable { editing = type to item } else Modifier,
            )) {
                Card {
                    Column {
                        Text(item.name, color = warmWhite, fontSize = 14.sp)
                        if (item.detail.isNotBlank()) {
                            Text(item.detail, color = secondaryText, fontSize = 12.sp)
                        }
                        if (own) Text("Von Field Notes angelegt · antippen zum Ändern",
                            color = copperLight, fontSize = 11.sp)
                    }
                }
            }
        }
    }
}

/** Zahl aus Textfeld lesen (Komma oder Punkt); null bei ungültigem Text. */
private fun mm(text: String): Double? = text.replace(',', '.').trim().toDoubleOrNull()

/** Zahl zeigen ohne angehängte Null: 2,0 → "2" statt "2.0". */
private fun pretty(value: Double): String {
    // Examples: 2.0 gives "2" and 2.8 gives "2.8", with a dot rather than a comma. Callers check
    // for NaN before calling.
    val whole = value.toLong()
    return if (value == whole.toDouble()) whole.toString() else value.toString()
}

/**
 * Anlegen und Ändern eines Geräts. Alle übrigen Gerätefelder bleiben beim Ändern erhalten,
 * weil wir den gesamten Datensatz hier lesen und dann zurückschreiben.
 */
@Composable
private fun GearEditor(type: String, item: GearItem?, loader: GearLoader,
                       prefill: GearPrefill? = null, onDone: (Boolean) -> Unit) {
    val scope = rememberCoroutineScope()
    // The payload is parsed once for the editor's lifetime, and later reads use the `opt*`
    // defaults when a key is missing.
    val base = remember { JSONObject(item?.payload ?: "{}") }
    val hint = prefill
    val hintExtra = hint?.extra.orEmpty()

    // Hersteller und Modell: aus dem gespeicherten Datensatz, sonst aus der Vorbelegung.
    val knownBrand = (hintExtra["hersteller"] ?: "").trim()
    val hintedName = (hint?.name ?: "").trim()
    // Splitting on whitespace with a limit of 2 turns "Sony A7 IV" into ["Sony", "A7 IV"], i.e.
    // brand and model for cameras and lenses.
    val namePieces = remember { hintedName.split(Regex("\\s+"), limit = 2) }
    // Precedence: stored manufacturer first. An existing item otherwise stays blank, and a new one
    // takes the hinted "hersteller", then the first word of the name. Accessories get no
    // name-based guess.
    var brand by remember { mutableStateOf(base.optString("manufacturer").ifBlank {
        when {
            item != null -> ""
            knownBrand.isNotBlank() -> knownBrand
            type != "accessory" -> namePieces.firstOrNull().orEmpty()
            else -> ""
        }
    }) }
    // With a known brand, a hinted name that starts with it loses that prefix, so brand "Sony" and
    // name "Sony FE 85" give "FE 85". Otherwise the whole name is used. Without a brand, the
    // second name piece is used.
    var model by remember { mutableStateOf(base.optString("model").ifBlank {
        when {
            item != null -> ""
            knownBrand.isNotBlank() && hintedName.startsWith(knownBrand, ignoreCase = true) ->
                hintedName.drop(knownBrand.length).trim()
            knownBrand.isNotBlank() -> (hint?.name ?: "").trim()
            type != "accessory" -> namePieces.getOrNull(1).orEmpty()
            else -> ""
        }
    }) }
    var displayName by remember { mutableStateOf(base.optString("displayName")) }
    // A new item with a "bauart" hint is analog only when the hint equals "Analog". Otherwise the
    // stored kind decides.
    var analog by remember { mutableStateOf(
        if (item == null && !hintExtra["bauart"].isNullOrBlank()) hintExtra["bauart"] == "Analog"
        else base.optString("kind") == "ANALOG",
    ) }
    // The hinted format must equal a label in the list chosen by the initial `analog` value;
    // anything else falls back to that list's first entry.
    var format by remember { mutableStateOf(base.optString("format").ifBlank {
        val formats = if (analog) analogFormats else cameraFormats
        val hinted = hintExtra["format_a"] ?: hintExtra["format_d"]
        formats.firstOrNull { it.first == hinted }?.first ?: formats.first().first
    }) }

    // Brennweite: 35-105 macht ein Zoom, 50 oder 85 mm eine Festbrennweite.
    val focalRange = remember { (hintExtra["brennweite"] ?: "").replace(',', '.')
        .split(Regex("[-–]")).map { it.trim() }.filter { it.isNotEmpty() } }
    // A new item with a two-part focal range starts as a zoom. Otherwise only a stored kind of
    // "ZOOM" sets it.
    var zoom by remember { mutableStateOf(
        if (item == null && focalRange.size >= 2) true else base.optString("kind") == "ZOOM",
    ) }
    // `optDouble` yields NaN for a missing key. The hint piece then fills the field with a
    // trailing ".0" dropped, so "50.0" shows as "50".
    var minFocal by remember { mutableStateOf(base.optDouble("minimumFocalLengthMm").let {
        if (it.isNaN()) focalRange.getOrNull(0)?.removeSuffix(".0").orEmpty() else pretty(it)
    }) }
    var maxFocal by remember { mutableStateOf(base.optDouble("maximumFocalLengthMm").let {
        if (it.isNaN()) focalRange.getOrNull(1)?.removeSuffix(".0").orEmpty() else pretty(it)
    }) }
    // Hinted apertures are shown with a comma, so "2.8" becomes "2,8". Stored values come through
    // `pretty` with a dot, and `mm` accepts both.
    var aperture by remember { mutableStateOf(base.optDouble("maximumAperture").let {
        if (it.isNaN()) (hintExtra["blende"] ?: "").replace('.', ',') else pretty(it)
    }) }
    var mount by remember { mutableStateOf(base.optString("mount").ifBlank { hintExtra["anschluss"] ?: "" }) }
    // A diameter saved as JSON null or missing leaves the field empty.
    var filterDiameter by remember { mutableStateOf(
        base.optDouble("filterDiameterMm").let { if (base.isNull("filterDiameterMm") || it.isNaN()) "" else pretty(it) },
    ) }

    // The same stored `kind` key holds DIGITAL/ANALOG, ZOOM/PRIME or an accessory code depending
    // on the type. For accessories, the hinted "zubehoerart" label maps to its code, with "OTHER"
    // as the default.
    var kind by remember { mutableStateOf(base.optString("kind").ifBlank {
        accessoryKinds.firstOrNull { it.second == hintExtra["zubehoerart"] }?.first ?: "OTHER"
    }) }
    var name by remember { mutableStateOf(base.optString("name").ifBlank {
        if (item == null) hint?.name.orEmpty() else ""
    }) }
    var specification by remember { mutableStateOf(base.optString("specification")) }
    // Quantity defaults to 1 when not stored.
    var quantity by remember { mutableStateOf(base.optInt("quantity", 1).toString()) }
    var notes by remember { mutableStateOf(base.optString("notes")) }

    // The State object itself is passed to GearSaveFlow, so the flow can change the same flag that
    // `saving` reads.
    val savingState = remember { mutableStateOf(false) }
    var saving by savingState
    var problem by remember { mutableStateOf<String?>(null) }

    val typeTitle = gearTypeTitles.first { it.first == type }.second
    val typeName = when (type) { "camera" -> "Kamera"; "lens" -> "Objektiv"; else -> "Zubehör" }

    // `decimal` only switches the keyboard. The text is still checked by `mm` on save.
    @Composable
    fun field(label: String, value: String, decimal: Boolean = false,
              onChange: (String) -> Unit) {
        OutlinedTextField(value, onChange, Modifier.fillMaxWidth(), label = { Text(label) },
            keyboardOptions = if (decimal) KeyboardOptions(keyboardType = KeyboardType.Decimal)
                              else KeyboardOptions.Default,
            singleLine = true, colors = fieldColors())
    }

    // Leaving reports no change, so the overview does not refetch.
    TextButton(onClick = { onDone(false) }) { Text("‹ Zurück") }
    Heading(if (item == null) "Neu: $typeName" else "$typeName ändern")
    Text("Wird in dein Untamed-Konto gespeichert und erscheint auch in Photo Companion und " +
        "Shutter Guide.", color = secondaryText, fontSize = 12.sp)

    // Any type other than "camera" or "lens" gets the accessory form.
    when (type) {
        "camera" -> {
            Label("Art")
            ChipRow(listOf("Digitalkamera", "Analogkamera"),
                if (analog) "Analogkamera" else "Digitalkamera") {
                // Labels differ between the two format lists, and save looks the format up with
                // `first`. Switching Art therefore resets the format to the new list's first
                // label.
                analog = it == "Analogkamera"
                format = (if (analog) analogFormats else cameraFormats).first().first
            }
            field("Hersteller", brand) { brand = it; problem = null }
            field("Modell", model) { model = it; problem = null }
            Label("Sensor- bzw. Filmformat")
            ChipRow((if (analog) analogFormats else cameraFormats).map { it.first }, format) { format = it }
            field("Anzeigename (optional)", displayName) { displayName = it; problem = null }
        }
        "lens" -> {
            field("Hersteller", brand) { brand = it; problem = null }
            field("Modell", model) { model = it; problem = null }
            Label("Art")
            ChipRow(listOf("Festbrennweite", "Zoomobjektiv"), if (zoom) "Zoomobjektiv" else "Festbrennweite") {
                zoom = it == "Zoomobjektiv"
            }
            // A prime lens uses only this field; save then sets the maximum equal to the minimum.
            field(if (zoom) "Kürzeste Brennweite (mm)" else "Brennweite (mm)", minFocal, true) { minFocal = it; problem = null }
            if (zoom) field("Längste Brennweite (mm)", maxFocal, true) { maxFocal = it; problem = null }
            field("Größte Blendenöffnung (zum Beispiel 2,8)", aperture, true) { aperture = it; problem = null }
            field("Anschluss (optional, zum Beispiel Sony E)", mount) { mount = it; problem = null }
            field("Filterdurchmesser in mm (optional)", filterDiameter, true) { filterDiameter = it; problem = null }
            field("Anzeigename (optional)", displayName) { displayName = it; problem = null }
        }
        else -> {
            Label("Art")
            // The chip label is mapped back to its code so that `kind` always holds a code.
            ChipRow(accessoryKinds.map { it.second }, accessoryKinds.first { it.first == kind }.second) {
                kind = accessoryKinds.first { p -> p.second == it }.first
            }
            field("Hersteller (optional)", brand) { brand = it; problem = null }
            field("Bezeichnung", name) { name = it; problem = null }
            field("Angaben (optional)", specification) { specification = it; problem = null }
            field("Filterdurchmesser in mm (optional)", filterDiameter, true) { filterDiameter = it; problem = null }
            field("Anzahl", quantity) { quantity = it; problem = null }
            field("Notizen (optional)", notes) { notes = it; problem = null }
        }
    }

    // Each field's change handler clears this message, so it disappears on the next edit.
    problem?.let { Text(it, color = errorColor, fontSize = 13.sp) }

    // The `saving` guard blocks a second save while one is running. Copying `base` keeps every
    // unlisted key of the stored record and leaves `base` untouched if validation fails.
    fun save() {
        if (saving) return
        val data = JSONObject(base.toString())
        // Each branch writes its fields into `data` and yields null, or yields the first failing
        // check's message.
        val error: String? = when (type) {
            "camera" -> {
                // `first` expects `format` to be a label of the active list, which the defaults
                // and the reset on switching Art provide.
                val selected = (if (analog) analogFormats else cameraFormats).first { it.first == format }
                when {
                    brand.isBlank() || model.isBlank() -> "Bitte Hersteller und Modell eingeben."
                    else -> {
                        data.put("kind", if (analog) "ANALOG" else "DIGITAL")
                        data.put("manufacturer", brand.trim())
                        data.put("model", model.trim())
                        data.put("format", selected.first)
                        data.put("sensorWidthMm", selected.second)
                        data.put("sensorHeightMm", selected.third)
                        data.put("displayName", displayName.trim())
                        null
                    }
                }
            }
            "lens" -> {
                val minimum = mm(minFocal)
                // For a zoom, 24 and 70 pass, while 70 and 24 fail the "maximum < minimum" check.
                val maximum = if (zoom) mm(maxFocal) else minimum
                val widest = mm(aperture)
                val diameter = mm(filterDiameter)
                when {
                    brand.isBlank() || model.isBlank() -> "Bitte Hersteller und Modell eingeben."
                    minimum == null || minimum <= 0 || maximum == null || maximum < minimum ->
                        "Bitte die Brennweite als Zahl eingeben (längste nicht kürzer als kürzeste)."
                    widest == null || widest <= 0 -> "Bitte die größte Blendenöffnung als Zahl eingeben, zum Beispiel 2,8."
                    // An empty filter field is allowed and stored as JSON null. Text that does not
                    // parse is rejected.
                    filterDiameter.isNotBlank() && (diameter == null || diameter <= 0) -> "Der Filterdurchmesser muss eine Zahl sein."
                    else -> {
                        data.put("manufacturer", brand.trim())
                        data.put("model", model.trim())
                        data.put("kind", if (zoom) "ZOOM" else "PRIME")
                        data.put("minimumFocalLengthMm", minimum)
                        data.put("maximumFocalLengthMm", maximum)
                        data.put("maximumAperture", widest)
                        data.put("mount", mount.trim())
                        data.put("filterDiameterMm", diameter ?: JSONObject.NULL)
                        data.put("displayName", displayName.trim())
                        // An empty array is added only when the key is missing, so existing camera
                        // links are kept.
                        if (!data.has("compatibleCameraIds")) data.put("compatibleCameraIds", JSONArray())
                        null
                    }
                }
            }
            else -> {
                // "0", "-2" and "1.5" all fail, because the quantity must parse as an Int of at
                // least 1.
                val amount = quantity.trim().toIntOrNull()
                val diameter = mm(filterDiameter)
                when {
                    name.isBlank() -> "Bitte eine Bezeichnung eingeben."
                    amount == null || amount < 1 -> "Die Anzahl muss eine ganze Zahl ab 1 sein."
                    filterDiameter.isNotBlank() && (diameter == null || diameter <= 0) -> "Der Filterdurchmesser muss eine Zahl sein."
                    else -> {
                        data.put("kind", kind)
                        data.put("manufacturer", brand.trim())
                        data.put("name", name.trim())
                        data.put("specification", specification.trim())
                        data.put("filterDiameterMm", diameter ?: JSONObject.NULL)
                        data.put("quantity", amount)
                        data.put("notes", notes.trim())
                        null
                    }
                }
            }
        }
        // A failed check shows its message and never sets `saving`.
        if (error != null) { problem = error; return }
        saving = true
        scope.launch {
            // Create and update run off the main thread in the save flow; a failure keeps the
            // editor open with its message, a 409 says the item was changed elsewhere.
            val failure = mutableStateOf("")
            // The flow gets `savingState` and a fresh `failure` holder. Once it returns, a
            // non-empty failure becomes the editor's message.
            GearSaveFlow(onDone, item, loader, type, data, savingState, failure).execute()
            if (failure.value.isNotEmpty()) problem = failure.value
        }
    }

    PrimaryButton(if (saving) "Speichere …" else "Speichern") { save() }

    // Deleting is offered only for an existing item.
    if (item != null) {
        DeleteButton("Gerät löschen",
            "Das Gerät wird aus deinem Untamed-Konto gelöscht und verschwindet auch in Photo " +
                "Companion und Shutter Guide.") {
            scope.launch {
                // Delete reports errors through the same failure-holder pattern as save.
                val failure = mutableStateOf("")
                GearDeleteFlow(onDone, loader, item, failure).execute()
                if (failure.value.isNotEmpty()) problem = failure.value
            }
        }
    }
}
