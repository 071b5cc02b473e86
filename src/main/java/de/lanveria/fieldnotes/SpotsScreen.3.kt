package de.lanveria.fieldnotes

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Address
import android.location.Geocoder
import android.location.LocationManager
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.Locale

private val LevelLocked = Color(0xFFFF6B5E)
private val LevelProtected = Color(0xFFF2C94C)
/**
 * Both umlaut and ae/oe spellings are listed because lowercase() does not transliterate.
 */
private val nestWords = listOf("nest", "brut", "horst", "höhle", "hoehle", "gelege", "jungvögel", "jungvoegel")

@Composable
fun SpotEditor(
    spot: Spot?,
    onSave: (name: String, notes: String?, level: ProtectionLevel, breeding: Boolean, lat: Double?, lon: Double?, place: String?) -> Unit,
    onCancel: () -> Unit,
    onDelete: ((Spot) -> Unit)? = null,
    onShowOnMap: ((Spot) -> Unit)? = null,
) {
    var name by remember { mutableStateOf(spot?.name ?: "") }
    var notes by remember { mutableStateOf(spot?.notes ?: "") }
    var level by remember { mutableStateOf(spot?.level ?: ProtectionLevel.NORMAL) }
    var breeding by remember { mutableStateOf(spot?.breedingSite ?: false) }
    var lowerWarned by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    var unmarkStep by remember { mutableStateOf(0) }  // 0 = zu, 1/2 = Nachfrage
    var lat by remember { mutableStateOf(spot?.lat) }
    var lon by remember { mutableStateOf(spot?.lon) }
    var place by remember { mutableStateOf(spot?.place ?: "") }
    var searchText by remember { mutableStateOf("") }
    var results by remember { mutableStateOf(listOf<Address>()) }
    val scope = rememberCoroutineScope()
    var locMsg by remember { mutableStateOf<String?>(null) }
    val context = LocalContext.current
    val uriHandler = LocalUriHandler.current

    fun fetchLocation() {
        val lm = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        try {
            // Uses only cached fixes, first GPS then network, and never requests a fresh one. The
            // result is null until some app or the system has a fix.
            val loc = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER) ?: lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER)
            if (loc == null) {
                locMsg = "Noch kein Standort verfügbar. Mach einen Schritt ins Freie und versuch es gleich noch einmal, oder nutze die Ortssuche."
            } else {
                lat = loc.latitude; lon = loc.longitude
                results = emptyList()
                locMsg = null
                scope.launch {
                    val p = withContext(Dispatchers.IO) { reverse(context, loc.latitude, loc.longitude) }
                    // A blank reverse lookup keeps the previous place text while the coordinates
                    // are still replaced.
                    if (p.isNotBlank()) place = p
                }
            }
        } catch (e: SecurityException) {
            locMsg = "Standort nicht erlaubt. Du kannst den Ort auch über die Ortssuche finden."
        }
    }

    fun searchPlace() {
        val q = searchText
        if (q.isBlank()) return
        scope.launch {
            locMsg = null
            val hits = withContext(Dispatchers.IO) {
                // getFromLocationName blocks, hence the IO dispatcher. It returns at most 5 hits
                // in German, and any failure or null becomes an empty list.
                try { Geocoder(context, Locale.GERMANY).getFromLocationName(q, 5).orEmpty() } catch (e: Exception) { emptyList<Address>() }
            }
            results = hits
            // Unlike autocomplete, an explicit search with no hits tells the user so.
            if (hits.isEmpty()) locMsg = "Kein Treffer über die Ortssuche. Der Standort über GPS klappt oft trotzdem. Den Ort kannst du auch einfach in den Namen schreiben."
        }
    }

    // Autocomplete: ab 3 Zeichen Adressvorschläge, leise im Hintergrund.
    // Treffer werden nur übernommen, wenn sich der Suchtext inzwischen nicht geändert hat.
    LaunchedEffect(searchText) {
        val q = searchText.trim()
        // Fewer than 3 trimmed characters, or no geocoder backend on the device, means no
        // suggestions at all.
        if (q.length < 3 || !Geocoder.isPresent()) return@LaunchedEffect
        // Acts as a debounce. A new keystroke changes searchText, which cancels this coroutine
        // during the delay.
        delay(700)
        val hits = withContext(Dispatchers.IO) {
            try { Geocoder(context, Locale.GERMANY).getFromLocationName(q, 5).orEmpty() } catch (e: Exception) { emptyList<Address>() }
        }
        // searchText is read again after the delay and the lookup, so late hits for an outdated
        // query are thrown away. Empty hits leave the earlier results and the message as they
        // were.
        if (hits.isNotEmpty() && searchText.trim() == q) {
            results = hits
            locMsg = null
        }
    }

    val permLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { res ->
        if (res.values.any { it }) fetchLocation()
        else locMsg = "Ohne Berechtigung kein Standort. Du kannst den Ort auch über die Ortssuche finden."
    }

    // Species the user has cleared through the two-step dialog. The set lives only as long as this
    // editor and is never passed to onSave.
    var dismissed by remember { mutableStateOf(emptySet<String>()) }

    // Erkannte geschützte Arten sperren den Spot und setzen den Brutvermerk, solange sie nicht verworfen wurden.
    val detected = detectSpecies(name + " " + notes)
    // Keyed on the detected list, so this runs on first composition and whenever the detected
    // species change. It forces LOCKED and the breeding flag unless every detected species is in
    // dismissed, so a species the user has already cleared does not lock the spot again.
    LaunchedEffect(detected) {
        if (detected.any { it !in dismissed }) {
            level = ProtectionLevel.LOCKED
            breeding = true
        }
    }

    // Only an existing spot can be lowered, and never while breeding is set. For example, a saved
    // LOCKED spot edited to NORMAL gives a lower rank, so this is true.
    val canLower = spot != null && !breeding && level.rank < spot.level.rank
    // Plain substring match on the lowercased text, so compound words such as "Nestbau" also
    // count. The hint is hidden once the flag is set.
    val nestHit = !breeding && nestWords.any { w -> (name + " " + notes).lowercase().contains(w) }

    TextButton(onClick = onCancel) { Text("Abbrechen", color = secondaryText, fontSize = 14.sp) }
    Text(
        if (spot == null) "Neuer Spot" else "Spot bearbeiten",
        color = warmWhite, fontSize = 22.sp, fontWeight = FontWeight.Bold
    )

    // Uses the saved spot's coordinates, not the ones being edited.
    if (spot != null && onShowOnMap != null && spot.lat != null && spot.lon != null) {
        val hint = if (spot.canShare)
            "Auf der Karte zeigen und Route berechnen"
        else "Auf der Karte zeigen"
        SecondaryButton(hint) { onShowOnMap(spot) }
    }

    OutlinedTextField(name, { name = it; error = null },
        modifier = Modifier.fillMaxWidth(), colors = fieldColors(), singleLine = true,
        label = { Text("Wie nennst du diesen Platz?") })
    OutlinedTextField(notes, { notes = it },
        modifier = Modifier.fillMaxWidth().height(120.dp), colors = fieldColors(),
        label = { Text("Was ist bei diesem Ort wichtig? Was hast du beobachtet?") })

    // ── Ort: Ort mit lockerem Namen findest du über die Suche oder deinen Standort ──
    Text("Wo ist es?", color = copperLight, fontSize = 13.sp, fontWeight = FontWeight.Bold)
    OutlinedTextField(searchText, { searchText = it; locMsg = null },
        modifier = Modifier.fillMaxWidth(),
        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
        keyboardActions = KeyboardActions(onSearch = { searchPlace() }),
        singleLine = true,
        colors = fieldColors(),
        label = { Text("Ort suchen") })
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        Button(
            onClick = { searchPlace() },
            modifier = Modifier.weight(1f),
            colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF2A1F17), contentColor = copperLight)
        ) { Text("Suchen") }
        Button(
            onClick = {
                val p = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                if (p != PackageManager.PERMISSION_GRANTED &&
                    ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    permLauncher.launch(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION))
                } else fetchLocation()
            },
            modifier = Modifier.weight(1f),
            colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF2A1F17), contentColor = copperLight)
        ) { Text("Mein Standort") }
    }
    locMsg?.let { Text(it, color = secondaryText, fontSize = 12.sp) }

    // Treffer
    for (a in results) {
        val line = a.getAddressLine(0) ?: a.featureName ?: "Treffer"
        Text(line, color = warmWhite, fontSize = 13.sp,
            modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp))
                .background(cardColor).border(1.dp, borderColor, RoundedCornerShape(12.dp))
                .clickable { lat = a.latitude; lon = a.longitude; place = line; results = emptyList(); locMsg = null; searchText = "" }
                .padding(12.dp))
    }

    // Local copies of the delegated state, so the null check smart-casts.
    val la = lat
    val lo = lon
    if (la != null && lo != null) {
        Column(
            Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp))
                .background(cardColor).border(1.dp, borderColor, RoundedCornerShape(12.dp))
                .padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp)
        ) {
            Text("Gespeicherter Ort", color = secondaryText, fontSize = 11.sp, fontWeight = FontWeight.Bold)
            Text(place.ifBlank { "Standort gesetzt" }, color = warmWhite, fontSize = 14.sp)
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Shown only for unlocked, non-breeding spots, and for an existing spot only if
            // canShare.
            if (!breeding && level != ProtectionLevel.LOCKED && (spot == null || spot.canShare)) {
                Button(
                    onClick = { uriHandler.openUri("geo:$la,$lo?q=$la,$lo(${Uri.encode(name)})") },
                    modifier = Modifier.weight(1f),
                    colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF2A1F17), contentColor = copperLight)
                ) { Text("In Karten-App öffnen") }
            }
            Button(
                onClick = { lat = null; lon = null; place = "" },
                modifier = Modifier.weight(1f),
                colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF2A1F17), contentColor = copperLight)
            ) { Text("Ort entfernen") }
        }
    }
    Text("Der Ort liegt auf deinem Gerät und, bei eingeschaltetem Abgleich, in deinem Konto. Nur du siehst ihn. Die Suche nutzt den Kartendienst deines Handys. Bei empfindlichen Arten suche lieber nur den Ortsteil oder Park und nicht die genaue Stelle.",
        color = secondaryText, fontSize = 12.sp)

    // Decided only from the current breeding flag and level in the editor, not from the saved
    // spot.
    val shareAllowed = !breeding && level != ProtectionLevel.LOCKED
    if (la != null && lo != null) {
        if (shareAllowed) {
            Text("Teilen: erlaubt (Normal oder Geschützt, kein Brutplatz). Prüfe trotzdem, ob der Ort für die Art unbedenklich ist.",
                color = secondaryText, fontSize = 12.sp)
            Button(
                onClick = {
                    val text = listOf(name, place, "geo:$la,$lo").filter { it.isNotBlank() }.joinToString("\n")
                    val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text)
                    context.startActivity(Intent.createChooser(send, null))
                },
                modifier = Modifier.fillMaxWidth(),
                colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF2A1F17), contentColor = copperLight)
            ) { Text("Ort teilen") }
        } else {
            Text("Teilen: nicht erlaubt. Gesperrte Spots und bekannte Brutplätze werden nie geteilt oder veröffentlicht. Route und andere Karten-Apps sind dafür abgeschaltet.",
                color = warmWhite, fontSize = 12.sp,
                modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp))
                    .background(Color(0xFF2A1512)).border(1.dp, LevelLocked, RoundedCornerShape(12.dp))
                    .padding(10.dp))
        }
    }

    // Schutzstufe
    Text("Schutzstufe", color = copperLight, fontSize = 13.sp, fontWeight = FontWeight.Bold)
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        for (l in ProtectionLevel.entries) {
            // While breeding is set, LOCKED is shown as selected and the chips are disabled. The
            // stored level is still passed to onSave unchanged.
            val sel = (if (breeding) ProtectionLevel.LOCKED else level) == l
            val c = color(l)
            Text(l.title, color = if (sel) c else secondaryText, fontSize = 13.sp, fontWeight = FontWeight.Bold,
                modifier = Modifier.clip(RoundedCornerShape(999.dp))
                    .background(if (sel) c.copy(alpha = 0.12f) else Color.Transparent)
                    .border(if (sel) 1.5.dp else 1.dp, if (sel) c else borderColor, RoundedCornerShape(999.dp))
                    .clickable(enabled = !breeding) {
                        // Each new level choice resets the warning, so lowering again needs a
                        // fresh confirmation.
                        level = l; lowerWarned = false
                    }
                    .padding(horizontal = 14.dp, vertical = 8.dp))
        }
    }
    if (level == ProtectionLevel.LOCKED && !breeding) {
        Text("Gesperrt: Dieser Spot wird nicht geteilt und erscheint nirgends öffentlich.", color = secondaryText, fontSize = 12.sp)
    }

    // Bindersperre: Brutplatz/Höhle. Einschalten ohne Hürde. Ausklicken nur nach Nachfrage.
    Row(verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text("Brutplatz oder Höhle bekannt", color = warmWhite, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
            Text("Sperrt den ganzen Spot. Entfernen geht nur nach zweifacher Bestätigung.", color = secondaryText, fontSize = 12.sp)
        }
        Switch(
            checked = breeding,
            onCheckedChange = { checked ->
                if (checked) breeding = true
                else if (breeding) unmarkStep = 1   // Nachfrage statt sofortigem Abschalten
            },
            colors = SwitchDefaults.colors(checkedThumbColor = Color(0xFF1A120C), checkedTrackColor = LevelLocked)
        )
    }

    if (detected.isNotEmpty()) {
        Text("Geschützte Art erkannt: " + detected.joinToString(", ") +
                ". Der Spot ist gesperrt und „Brutplatz bekannt“ ist gesetzt. Nimm das nur zurück, wenn du sicher bist, dass es dort keinen Brutplatz oder Bau gibt.",
            color = warmWhite, fontSize = 12.sp,
            modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp))
                .background(Color(0xFF2A1512)).border(1.dp, LevelLocked, RoundedCornerShape(12.dp))
                .padding(10.dp))
    }
    if (breeding) {
        Text("Gesichert, nicht öffentlich. Dieser Spot erscheint nirgends öffentlich, auch nicht in Titeln oder Links.",
            color = warmWhite, fontSize = 12.sp,
            modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp))
                .background(Color(0xFF2A1512)).border(1.dp, LevelLocked, RoundedCornerShape(12.dp))
                .padding(10.dp))
    }
    // Hinweis, wenn Nest/Brut im Text steht und der Vermerk fehlt
    if (nestHit) {
        Text("Hinweis: Dein Text klingt nach Nest oder Brutplatz. Wenn einer bekannt ist, schalte oben „Brutplatz bekannt“ ein.",
            color = warmWhite, fontSize = 12.sp,
            modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp))
                .background(Color(0xFF2A2412)).border(1.dp, LevelProtected, RoundedCornerShape(12.dp))
                .padding(10.dp))
    }
    if (canLower) {
        Text("Du senkst den Schutz dieses Spots. Das ist nur sinnvoll, wenn dort keine empfindlichen Arten vorkommen.",
            color = warmWhite, fontSize = 12.sp,
            modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp))
                .background(Color(0xFF2A2412)).border(1.dp, LevelProtected, RoundedCornerShape(12.dp))
                .padding(10.dp))
    }

    error?.let { Text(it, color = errorColor, fontSize = 13.sp) }

    Button(
        onClick = {
            if (name.isBlank()) error = "Bitte gib dem Spot einen Namen."
            else if (canLower && !lowerWarned) lowerWarned = true
            else onSave(name, notes.ifBlank { null }, level, breeding, lat, lon, place.ifBlank { null })
        },
        modifier = Modifier.fillMaxWidth(),
        colors = ButtonDefaults.buttonColors(containerColor = copper, contentColor = Color(0xFF1A120C))
    ) { Text(if (canLower && lowerWarned) "Trotzdem senken und speichern" else "Speichern", fontWeight = FontWeight.Bold) }

    // Zweistufige Nachfrage, bevor der Brutvermerk entfernt wird
    if (unmarkStep > 0) AlertDialog(
        onDismissRequest = { unmarkStep = 0 },
        confirmButton = {
            TextButton(onClick = {
                if (unmarkStep < 2) unmarkStep += 1
                else { breeding = false; dismissed = dismissed + detected; unmarkStep = 0 }
            }) {
                Text(if (unmarkStep == 1) "Ja, kein Brutplatz" else "Ja, sicher", color = copperLight, fontWeight = FontWeight.Bold)
            }
        },
        dismissButton = { TextButton(onClick = { unmarkStep = 0 }) { Text("Abbrechen") } },
        title = {
            Text(if (unmarkStep == 1) "Ist das wirklich sicher kein Brutplatz?" else "Bitte noch einmal bestätigen",
                color = warmWhite, fontWeight = FontWeight.Bold)
        },
        text = { Text(if (unmarkStep == 1) "Der Spot ist als Brutplatz oder Höhle markiert und deshalb gesperrt." else "Ohne diesen Vermerk ist der Spot nicht mehr automatisch gesperrt. Wirklich entfernen?", color = secondaryText, fontSize = 14.sp) },
        containerColor = cardColor
    )

    if (spot != null && onDelete != null) {
        val warn = when {
            // The stronger warning depends on the saved spot's state, not on edits made in this
            // session.
            spot.breedingSite || spot.level == ProtectionLevel.LOCKED ->
                "Achtung: Dieser Spot ist gesperrt oder ein bekannter Brutplatz. Mit dem Löschen geht auch sein Schutzvermerk verloren. Nur löschen, wenn du sicher bist. Verknüpfte Projekte verlieren den Drehort."
            else -> "Dieser Spot wird endgültig gelöscht. Verknüpfte Projekte verlieren den Drehort."
        }
        DeleteButton("Spot löschen", warn) { onDelete(spot) }
    }
}

private fun reverse(context: Context, lat: Double, lon: Double): String {
    return try {
        val g = Geocoder(context, Locale.GERMANY)
        // Only the first match is used. A null or empty result, or any exception, yields an empty
        // string.
        val a = g.getFromLocation(lat, lon, 1)?.firstOrNull() ?: return ""
        // distinct() drops a sublocality that repeats the locality, giving for example "Mitte,
        // Berlin, Unter den Linden". If all three fields are null, the first address line is used.
        listOfNotNull(a.subLocality, a.locality, a.thoroughfare).distinct().joinToString(", ").ifBlank { a.getAddressLine(0) ?: "" }
    } catch (_: Exception) { "" }
}

/**
 * This when is exhaustive, so a new ProtectionLevel will not compile until it has a colour.
 */
private fun color(level: ProtectionLevel) = when (level) {
    ProtectionLevel.NORMAL    -> moss
    ProtectionLevel.PROTECTED -> LevelProtected
    ProtectionLevel.LOCKED    -> LevelLocked
}
