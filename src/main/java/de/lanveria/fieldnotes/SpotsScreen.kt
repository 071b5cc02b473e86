/*
 * Renders a list of observation spots and an editor that sets a spot's name, notes, location,
 * protection level and breeding-site flag, and turns off sharing and map features for locked or
 * breeding spots. SpotEditor keeps each value in a remembered MutableState and passes those state
 * objects to private top-level handlers, which read and write them through one-line accessors, so
 * click callbacks change the same state the composable draws from. A location comes from geocoder
 * results (a debounced autocomplete or an explicit search) or from the device's location
 * providers, and background coroutines write the results back into that state. Detected protected
 * species force the LOCKED level and the breeding flag; clearing the flag takes a two-step dialog,
 * and lowering a stored level takes a second save click. parseCoords and formatCoords convert
 * between coordinate text and number pairs.
 */
package de.lanveria.fieldnotes

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Address
import android.location.Geocoder
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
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
import androidx.compose.ui.platform.UriHandler
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Schutzstufen-Farben und Nist-Schlüsselwörter
val LevelNormal = Color(0xFF7BE08A)
val LevelProtected = Color(0xFFF2C94C)
val LevelLocked = Color(0xFFFF6B5E)

/**
 * Lowercase substrings tested against the lowercased name and notes to build the nest hint. Both
 * umlaut and "oe" spellings are listed so text typed without umlauts also matches, and because
 * matching is by substring, "brut" also hits "Brutplatz" and "Höhle" hits "Baumhöhle".
 */
private val nestWords = listOf(
    "nest", "brut", "horst", "höhle", "hoehle", "gelege", "jungvögel", "jungvoegel",
)

/**
 * The `when` covers every enum entry without an else branch, so adding a ProtectionLevel entry
 * stops compilation until that entry gets a color here.
 */
fun ProtectionLevel.color(): Color = when (this) {
    ProtectionLevel.NORMAL -> LevelNormal
    ProtectionLevel.PROTECTED -> LevelProtected
    ProtectionLevel.LOCKED -> LevelLocked
}

/** Kleine Pillenanzeige einer Schutzstufe. */
@Composable
fun LevelPill(level: ProtectionLevel) {
    // One color draws the text, the 1.5 dp border and a 12 % alpha fill, so the pill reads as a
    // single hue; the 999 dp corner radius exceeds any pill height and gives fully rounded ends.
    val color = level.color()
    Text(
        level.title,
        modifier = Modifier
            .clip(RoundedCornerShape(999.dp))
            .background(color.copy(alpha = 0.12f))
            .border(1.5.dp, color, RoundedCornerShape(999.dp))
            .padding(horizontal = 12.dp, vertical = 3.dp),
        color = color,
        fontSize = 12.sp,
        fontWeight = FontWeight.Bold,
    )
}

// Draws the spot list: an add button, an empty-state card, and one bordered row per spot with a
// colored level stripe, its name, level pill, and description.
@Composable fun SpotsList(spots: List<Spot>, onAdd: () -> Unit, onOpen: (Spot) -> Unit) {
    Text("Spots", color = warmWhite, fontSize = 22.sp, fontWeight = FontWeight.Bold)
    Button(
        onClick = onAdd,
        modifier = Modifier.fillMaxWidth(),
        colors = ButtonDefaults.buttonColors(containerColor = copper, contentColor = Color(0xFF1A120C)),
    ) { Text("+  Spot hinzufügen") }
    // The empty-state card is drawn in addition to the add button; with an empty list the forEach
    // below draws nothing.
    if (spots.isEmpty()) {
        Card {
            Text("Noch kein Spot", color = warmWhite, fontWeight = FontWeight.Bold)
            Text(
                "Ein Fundort zeigt nur Region und Schutzstatus. Exakte Koordinaten und Brutplatzdaten bleiben lokal und verlassen das Gerät nicht.",
                color = secondaryText,
                fontSize = 13.sp,
            )
        }
    }
    // Each row uses effectiveLevel, not the stored level, for both the stripe color and the pill,
    // so the list shows the level the spot is actually treated with.
    spots.forEach { spot ->
        val level = spot.effectiveLevel
        // IntrinsicSize.Min gives the row the height of its tallest child, which lets the 5 dp
        // stripe column with fillMaxHeight stretch exactly to the height of the text column.
        Row(
            Modifier
                .fillMaxWidth()
                .height(IntrinsicSize.Min)
                .clip(RoundedCornerShape(18.dp))
                .background(cardColor)
                .border(1.dp, borderColor, RoundedCornerShape(18.dp))
                .clickable { onOpen(spot) },
            verticalAlignment = Alignment.Top,
        ) {
            // Level stripe along the left edge
            Column(Modifier.width(5.dp).fillMaxHeight().background(level.color())) {}
            Column(Modifier.weight(1f).padding(14.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(spot.name, color = copperLight, fontSize = 15.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                    LevelPill(level)
                }
                // A LOCKED spot always shows the fixed privacy line instead of its notes, so a
                // locked spot's notes never appear in the list; blank notes show a placeholder,
                // and text is cut after two lines.
                Text(
                    if (level == ProtectionLevel.LOCKED) "Brutplatz bekannt · Ort bleibt privat"
                    else spot.notes.ifBlank { "Ohne Beschreibung" },
                    color = secondaryText,
                    fontSize = 12.sp,
                    maxLines = 2,
                )
            }
        }
    }
}

/**
 * Edits an existing spot or, when spot is null, creates a new one. Every field is seeded from spot
 * once, on first composition, and then lives only in this composable's state until onSave receives
 * the values. onDelete and onShowOnMap are optional, and their buttons appear only when a callback
 * is given and an existing spot is being edited.
 */
@Composable
fun SpotEditor(
    spot: Spot?,
    onSave: (name: String, notes: String?, level: ProtectionLevel, breeding: Boolean, lat: Double?, lon: Double?, place: String?) -> Unit,
    onCancel: () -> Unit,
    onDelete: ((Spot) -> Unit)? = null,
    onShowOnMap: ((Spot) -> Unit)? = null,
) {
    // remember has no key, so if the same editor instance later receives a different spot, these
    // fields keep the values of the first one.
    val nameState = remember { mutableStateOf(spot?.name ?: "") }
    var name by nameState
    val notesState = remember { mutableStateOf(spot?.notes ?: "") }
    var notes by notesState
    val levelState = remember { mutableStateOf(spot?.level ?: ProtectionLevel.NORMAL) }
    var level by levelState
    val breedingState = remember { mutableStateOf(spot?.breedingSite ?: false) }
    var breeding by breedingState
    // Set by the first save click while lowering a stored level; the next click then saves.
    // Picking any level resets it to false.
    val lowerWarnedState = remember { mutableStateOf(false) }
    var lowerWarned by lowerWarnedState
    val errorState = remember { mutableStateOf<String?>(null) }
    var error by errorState
    // Only switching the breeding flag off sets this to 1; onDialogConfirmed moves it from 1 to 2
    // and then back to 0.
    val unmarkStepState = remember { mutableStateOf(0) }
    var unmarkStep by unmarkStepState  // 0 = zu, 1/2 = Nachfrage
    // Latitude and longitude are always set together (address pick or device location) and cleared
    // together by "Ort entfernen"; null means the spot has no location.
    val latState = remember { mutableStateOf(spot?.lat) }
    var lat by latState
    val lonState = remember { mutableStateOf(spot?.lon) }
    var lon by lonState
    val placeState = remember { mutableStateOf(spot?.place ?: "") }
    var place by placeState
    val searchTextState = remember { mutableStateOf("") }
    var searchText by searchTextState
    // Geocoder hits shown as tappable lines; they are cleared when one is picked, when a new
    // explicit search starts, and when a device location is accepted.
    val resultsState = remember { mutableStateOf(listOf<Address>()) }
    var results by resultsState
    val scope = rememberCoroutineScope()
    val locMsgState = remember { mutableStateOf<String?>(null) }
    var locMsg by locMsgState
    val context = LocalContext.current
    val uriHandler = LocalUriHandler.current

    // Autocomplete: ab 3 Zeichen Adressvorschläge, leise im Hintergrund.
    // Treffer werden nur übernommen, wenn sich der Suchtext inzwischen nicht geändert hat.
    LaunchedEffect(searchText) {
        // LaunchedEffect keyed on searchText cancels the running coroutine on each change, so the
        // delay below acts as a debounce: typing "Park" and then "Parkw" within 700 ms cancels the
        // first lookup, and only the last text reaches the geocoder.
        val q = searchText.trim()
        // Queries shorter than three characters after trimming, or a device without a geocoder
        // backend, end the effect silently without any message.
        if (q.length < 3 || !Geocoder.isPresent()) return@LaunchedEffect
        delay(700)
        val hits = withContext(Dispatchers.IO) {
            // At most five results are requested with German locale settings; a null return
            // becomes an empty list, and any exception yields an empty list instead of reaching
            // the effect.
            try { Geocoder(context, Locale.GERMANY).getFromLocationName(q, 5).orEmpty() } catch (e: Exception) { emptyList<Address>() }
        }
        // An empty result leaves the previous suggestions and message in place, so the
        // autocomplete never reports "nothing found"; that message comes only from the explicit
        // search.
        if (hits.isNotEmpty() && searchText.trim() == q) {
            results = hits
            locMsg = null
        }
    }

    // RequestMultiplePermissions returns a map of permission to granted flag; if either fine or
    // coarse location was granted, the location request proceeds, so coarse-only access still
    // works.
    val permLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { res ->
        if (res.values.any { it }) fetchLocation(context, latState, lonState, placeState, locMsgState, resultsState, scope)
        else locMsg = "Ohne Berechtigung kein Standort. Du kannst den Ort auch über die Ortssuche finden."
    }

    // Species the user has confirmed away in the two-step dialog. This set exists only in this
    // composition and is not passed to onSave, so it starts empty each time the editor is opened.
    val dismissedState = remember { mutableStateOf(emptySet<String>()) }
    var dismissed by dismissedState

    // Erkannte geschützte Arten sperren den Spot und setzen den Brutvermerk, solange sie nicht verworfen wurden.
    val detected = detectSpecies(name + " " + notes)
    // Runs again only when the detected list changes. Once all current species are dismissed it
    // does not re-lock, but typing a further species name changes the list, and if that name is
    // not dismissed, LOCKED and breeding are forced again.
    LaunchedEffect(detected) {
        if (detected.any { it !in dismissed }) {
            level = ProtectionLevel.LOCKED
            breeding = true
        }
    }

    // True only for an existing spot whose current selection has a lower rank than the stored
    // level. While breeding is on, the chips display LOCKED, so canLower is then false.
    val canLower = spot != null && !breeding && level.rank < spot.level.rank
    // The hint appears only while the breeding flag is off; name and notes are joined with a space
    // and lowercased before the substring test.
    val nestHit = !breeding && nestWords.any { w -> (name + " " + notes).lowercase().contains(w) }

    TextButton(onClick = onCancel) { Text("Abbrechen", color = secondaryText, fontSize = 14.sp) }
    Text(
        if (spot == null) "Neuer Spot" else "Spot bearbeiten",
        color = warmWhite, fontSize = 22.sp, fontWeight = FontWeight.Bold
    )

    // Depends on the stored spot coordinates, not on the edited lat and lon, so a location added
    // in this session does not show this button until the spot is saved and reopened.
    if (spot != null && onShowOnMap != null && spot.lat != null && spot.lon != null) {
        val hint = if (spot.canShare)
            "Auf der Karte zeigen und Route berechnen"
        else "Auf der Karte zeigen"
        SecondaryButton(hint) { onShowOnMap(spot) }
    }

    // Typing in the name clears the "enter a name" error set by onSaveClicked.
    OutlinedTextField(name, { name = it; error = null },
        modifier = Modifier.fillMaxWidth(), colors = fieldColors(), singleLine = true,
        label = { Text("Wie nennst du diesen Platz?") })
    OutlinedTextField(notes, { notes = it },
        modifier = Modifier.fillMaxWidth().height(120.dp), colors = fieldColors(),
        label = { Text("Was ist bei diesem Ort wichtig? Was hast du beobachtet?") })

    // ── Ort: Ort mit lockerem Namen findest du über die Suche oder deinen Standort ──
    Text("Wo ist es?", color = copperLight, fontSize = 13.sp, fontWeight = FontWeight.Bold)
    // Typing clears the current location message; the keyboard's search action runs the same
    // explicit search as the "Suchen" button.
    OutlinedTextField(searchText, { searchText = it; locMsg = null },
        modifier = Modifier.fillMaxWidth(),
        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
        keyboardActions = KeyboardActions(onSearch = { searchPlace(context, searchTextState, locMsgState, resultsState, scope) }),
        singleLine = true,
        colors = fieldColors(),
        label = { Text("Ort suchen") })
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        Button(
            onClick = { searchPlace(context, searchTextState, locMsgState, resultsState, scope) },
            modifier = Modifier.weight(1f),
            colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF2A1F17), contentColor = copperLight)
        ) { Text("Suchen") }
        // If either fine or coarse permission is already granted, the location is fetched
        // directly; only when both are missing are both requested.
        Button(
            onClick = {
                val p = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                if (p != PackageManager.PERMISSION_GRANTED &&
                    ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    permLauncher.launch(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION))
                } else fetchLocation(context, latState, lonState, placeState, locMsgState, resultsState, scope)
            },
            modifier = Modifier.weight(1f),
            colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF2A1F17), contentColor = copperLight)
        ) { Text("Mein Standort") }
    }
    locMsg?.let { Text(it, color = secondaryText, fontSize = 12.sp) }

    // Treffer
    for (a in results) {
        // The label falls back from the first address line to the feature name to a fixed word,
        // and the same label is stored as the place when the line is tapped.
        val line = a.getAddressLine(0) ?: a.featureName ?: "Treffer"
        Text(line, color = warmWhite, fontSize = 13.sp,
            modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp))
                .background(cardColor).border(1.dp, borderColor, RoundedCornerShape(12.dp))
                .clickable { onAddressPicked(a, line, latState, lonState, placeState, resultsState, locMsgState, searchTextState) }
                .padding(12.dp))
    }

    // Copying the delegated properties into locals lets the null check smart-cast them to Double
    // for the lambdas below.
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
            // The map-app button is hidden while breeding is on or LOCKED is selected; for an
            // existing spot it also requires canShare, while a new spot is checked only against
            // the first two conditions.
            if (!breeding && level != ProtectionLevel.LOCKED && (spot == null || spot.canShare)) {
                Button(
                    onClick = { openSpotInMaps(uriHandler, la, lo, nameState) },
                    modifier = Modifier.weight(1f),
                    colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF2A1F17), contentColor = copperLight)
                ) { Text("In Karten-App öffnen") }
            }
            // Clears all three location values together, which removes the saved-location card,
            // these buttons and the sharing section on the next composition.
            Button(
                onClick = { lat = null; lon = null; place = "" },
                modifier = Modifier.weight(1f),
                colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF2A1F17), contentColor = copperLight)
            ) { Text("Ort entfernen") }
        }
    }
    Text("Der Ort liegt auf deinem Gerät und, bei eingeschaltetem Abgleich, in deinem Konto. Nur du siehst ihn. Die Suche nutzt den Kartendienst deines Handys. Bei empfindlichen Arten suche lieber nur den Ortsteil oder Park und nicht die genaue Stelle.",
        color = secondaryText, fontSize = 12.sp)

    // Computed from the editor's current breeding flag and level, so sharing can change as soon as
    // the user changes either value, before saving.
    val shareAllowed = !breeding && level != ProtectionLevel.LOCKED
    if (la != null && lo != null) {
        if (shareAllowed) {
            Text("Teilen: erlaubt (Normal oder Geschützt, kein Brutplatz). Prüfe trotzdem, ob der Ort für die Art unbedenklich ist.",
                color = secondaryText, fontSize = 12.sp)
            Button(
                onClick = { shareSpotLocation(la, lo, nameState, placeState, context) },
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
            // While breeding is on, LOCKED is shown as selected whatever the stored level, and the
            // chips are not clickable.
            val sel = (if (breeding) ProtectionLevel.LOCKED else level) == l
            val c = l.color()
            Text(l.title, color = if (sel) c else secondaryText, fontSize = 13.sp, fontWeight = FontWeight.Bold,
                modifier = Modifier.clip(RoundedCornerShape(999.dp))
                    .background(if (sel) c.copy(alpha = 0.12f) else Color.Transparent)
                    .border(if (sel) 1.5.dp else 1.dp, if (sel) c else borderColor, RoundedCornerShape(999.dp))
                    .clickable(enabled = !breeding) {
                        // Every pick resets lowerWarned, so after changing the level again a
                        // lowering needs a fresh confirmation click.
                        onLevelPicked(l, levelState, lowerWarnedState)
                    }
                    .padding(horizontal = 14.dp, vertical = 8.dp))
        }
    }
    // Shown only for LOCKED without the breeding flag; with the flag set, the red box further down
    // explains the lock instead.
    if (level == ProtectionLevel.LOCKED && !breeding) {
        Text("Gesperrt: Dieser Spot wird nicht geteilt und erscheint nirgends öffentlich.", color = secondaryText, fontSize = 12.sp)
    }

    // Bindersperre: Brutplatz/Höhle. Einschalten ohne Hürde. Ausklicken nur nach Nachfrage.
    Row(verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text("Brutplatz oder Höhle bekannt", color = warmWhite, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
            Text("Sperrt den ganzen Spot. Entfernen geht nur nach zweifacher Bestätigung.", color = secondaryText, fontSize = 12.sp)
        }
        // Turning the switch on takes effect immediately; turning it off only opens the dialog at
        // step 1, and breeding stays true until the second confirmation in onDialogConfirmed.
        Switch(
            checked = breeding,
            onCheckedChange = { checked ->
                if (checked) breeding = true
                else if (breeding) unmarkStep = 1   // Nachfrage statt sofortigem Abschalten
            },
            colors = SwitchDefaults.colors(checkedThumbColor = Color(0xFF1A120C), checkedTrackColor = LevelLocked)
        )
    }

    // Shown whenever detectSpecies finds something, including species already dismissed, so the
    // warning stays visible after the flag has been removed.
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
    // Shown as soon as canLower becomes true, before the first save click, so the user sees the
    // warning before confirming.
    if (canLower) {
        Text("Du senkst den Schutz dieses Spots. Das ist nur sinnvoll, wenn dort keine empfindlichen Arten vorkommen.",
            color = warmWhite, fontSize = 12.sp,
            modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp))
                .background(Color(0xFF2A2412)).border(1.dp, LevelProtected, RoundedCornerShape(12.dp))
                .padding(10.dp))
    }

    error?.let { Text(it, color = errorColor, fontSize = 13.sp) }

    // With canLower true, the first click only sets lowerWarned and relabels the button to
    // "Trotzdem senken und speichern"; the second click saves. Without lowering, a single click
    // saves after the name check.
    Button(
        onClick = {
            onSaveClicked(canLower, onSave, nameState, errorState, lowerWarnedState, notesState, levelState,
                breedingState, latState, lonState, placeState)
        },
        modifier = Modifier.fillMaxWidth(),
        colors = ButtonDefaults.buttonColors(containerColor = copper, contentColor = Color(0xFF1A120C))
    ) { Text(if (canLower && lowerWarned) "Trotzdem senken und speichern" else "Speichern", fontWeight = FontWeight.Bold) }

    // Zweistufige Nachfrage, bevor der Brutvermerk entfernt wird
    if (unmarkStep > 0) AlertDialog(
        onDismissRequest = { unmarkStep = 0 },
        confirmButton = {
            TextButton(onClick = { onDialogConfirmed(detected, unmarkStepState, breedingState, dismissedState) }) {
                // Step 1 and step 2 use different button, title and body texts; dismissing or
                // cancelling at either step resets the step to 0 and leaves breeding on.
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

    // The stronger warning depends on the stored spot's flag and level, not on the values
    // currently edited.
    if (spot != null && onDelete != null) {
        val warn = when {
            spot.breedingSite || spot.level == ProtectionLevel.LOCKED ->
                "Achtung: Dieser Spot ist gesperrt oder ein bekannter Brutplatz. Mit dem Löschen geht auch sein Schutzvermerk verloren. Nur löschen, wenn du sicher bist. Verknüpfte Projekte verlieren den Drehort."
            else -> "Dieser Spot wird endgültig gelöscht. Verknüpfte Projekte verlieren den Drehort."
        }
        DeleteButton("Spot löschen", warn) { onDelete(spot) }
    }
}

private fun readDismissed(state: MutableState<Set<String>>): Set<String> = state.value

/** Takes over a picked address search result as the spot location and clears the search. */
private fun onAddressPicked(
    address: Address,
    label: String,
    latState: MutableState<Double?>,
    lonState: MutableState<Double?>,
    placeState: MutableState<String>,
    resultsState: MutableState<List<Address>>,
    locMsgState: MutableState<String?>,
    queryState: MutableState<String>
) {
    // The address coordinates and the displayed line become the spot location. Clearing the query
    // restarts the autocomplete effect, which then stops at once because the text is shorter than
    // three characters.
    writeLat(latState, address.latitude)
    writeLon(lonState, address.longitude)
    writePlace(placeState, label)
    writeResults(resultsState, emptyList())
    writeLocMsg(locMsgState, null)
    writeQuery(queryState, "")
}

/** Opens the spot in an external map app via a geo: URI; failures are ignored. */
private fun RowScope.openSpotInMaps(
    uriHandler: UriHandler,
    lat: Double?,
    lon: Double?,
    nameState: MutableState<String>
) {
    // Any failure, such as no installed app handling geo URIs, is swallowed by runCatching.
    // Example: lat 51.5, lon 10.4 and name "Alter Teich" give
    // "geo:51.5,10.4?q=51.5,10.4(Alter%20Teich)", with a blank name replaced by "Spot".
    runCatching {
        val label = Uri.encode(readName(nameState).ifBlank { "Spot" })
        uriHandler.openUri("geo:$lat,$lon?q=$lat,$lon($label)")
    }
}

/** Shares the spot's name, place and an OpenStreetMap link as plain text; failures are ignored. */
private fun shareSpotLocation(
    lat: Double?,
    lon: Double?,
    nameState: MutableState<String>,
    placeState: MutableState<String>,
    context: Context
) {
    // Blank values are replaced by fixed words. Example: name "Teich", place "Stadtpark", lat
    // 51.5, lon 10.4 give "Teich: Stadtpark" followed by an OpenStreetMap link with a marker at
    // 51.5/10.4 and zoom level 16.
    val name = readName(nameState).ifBlank { "Spot" }
    val place = readPlace(placeState).ifBlank { "Standort" }
    val text = "$name: $place\nhttps://www.openstreetmap.org/?mlat=$lat&mlon=$lon#map=16/$lat/$lon"
    val intent = Intent(Intent.ACTION_SEND)
    intent.type = "text/plain"
    intent.putExtra(Intent.EXTRA_TEXT, text)
    // The chooser lets the user pick the receiving app; an exception from startActivity is
    // swallowed by runCatching.
    runCatching {
        context.startActivity(Intent.createChooser(intent, "Ort teilen"))
    }
}

/**
 * Sets the chosen level and clears the lowering confirmation, so the save button returns to its
 * plain label.
 */
private fun onLevelPicked(
    level: ProtectionLevel,
    levelState: MutableState<ProtectionLevel>,
    lowerWarnedState: MutableState<Boolean>
) {
    writeLevel(levelState, level)
    writeLowerWarned(lowerWarnedState, false)
}

/**
 * Validates the name, asks for confirmation first when [needsConfirmation] is set,
 * and otherwise hands the edited values to [onSave].
 */
private fun onSaveClicked(
    needsConfirmation: Boolean,
    onSave: (String, String, ProtectionLevel, Boolean, Double?, Double?, String) -> Unit,
    nameState: MutableState<String>,
    errorState: MutableState<String?>,
    confirmState: MutableState<Boolean>,
    notesState: MutableState<String>,
    levelState: MutableState<ProtectionLevel>,
    breedingState: MutableState<Boolean>,
    latState: MutableState<Double?>,
    lonState: MutableState<Double?>,
    placeState: MutableState<String>
) {
    // The name check runs before the confirmation step, so a blank or whitespace-only name never
    // uses up the lowering confirmation.
    if (readName(nameState).isBlank()) {
        writeError(errorState, "Bitte einen Namen eingeben.")
        return
    }
    // The first click while lowering only records the warning and returns; because onLevelPicked
    // resets the flag, each new level choice needs its own second click.
    if (needsConfirmation && !readLowerWarned(confirmState)) {
        writeLowerWarned(confirmState, true)
        return
    }
    // Notes and place are passed exactly as entered, so empty text reaches onSave as an empty
    // string, not null.
    onSave(
        readName(nameState), readNotes(notesState), readLevel(levelState),
        readBreeding(breedingState), readLat(latState), readLon(lonState),
        readPlace(placeState)
    )
}

/**
 * Advances from step 1 to step 2; otherwise clears the breeding flag, remembers [species] as
 * dismissed and resets the step, which closes the dialog.
 */
private fun onDialogConfirmed(
    species: List<String>,
    stepState: MutableState<Int>,
    breedingState: MutableState<Boolean>,
    dismissedState: MutableState<Set<String>>
) {
    // The first confirmation only moves the dialog to its second question; breeding is cleared
    // only at step 2.
    if (readUnmarkStep(stepState) == 1) {
        writeUnmarkStep(stepState, 2)
    } else {
        // After this, the species effect does not fire again for the dismissed species, so the
        // level stays as it was (LOCKED if forced) until the user picks another one.
        writeBreeding(breedingState, false)
        // The set union drops species that were already dismissed, so repeated confirmations do
        // not grow the set.
        writeDismissed(dismissedState, readDismissed(dismissedState) + species)
        writeUnmarkStep(stepState, 0)
    }
}

/** Parses free-text coordinates such as "51.52830, 10.41500" / "51.52830 10.41500" / comma-decimal. */
fun parseCoords(text: String): Pair<Double, Double>? {
    // Semicolons become spaces, and a comma followed by whitespace becomes one space. Example:
    // "51.52830, 10.41500" becomes "51.52830 10.41500", and "51.5;10.4" becomes "51.5 10.4".
    val t = text.trim().replace(';', ' ')
        .replace(Regex(",\\s+"), " ") // a comma followed by whitespace separates the values; decimal commas like "51,527" are not followed by whitespace
    // Empty or whitespace-only input returns null before splitting.
    if (t.isBlank()) return null
    val nums = t.split(Regex("\\s+")).map { it.replace(',', '.').toDoubleOrNull() }
    // Exactly two numeric tokens are required; three tokens or any token that does not parse give
    // null.
    if (nums.size == 2 && nums.all { it != null }) {
        val (lat, lon) = nums[0]!! to nums[1]!!
        // The first value is the latitude and must lie within ±90, the second the longitude within
        // ±180; "95, 10" is rejected.
        if (lat in -90.0..90.0 && lon in -180.0..180.0) return lat to lon
    }
    return null
}

/**
 * Locale.US keeps the decimal point regardless of device locale, so "51.52830, 10.41500" comes out
 * and parseCoords reads it back; five decimals are about one meter of latitude.
 */
fun formatCoords(lat: Double, lon: Double): String = "%.5f, %.5f".format(Locale.US, lat, lon)

private fun writeName(state: MutableState<String>, value: String) {
    state.value = value
}

private fun writeNotes(state: MutableState<String>, value: String) {
    state.value = value
}

/**
 * The read and write helpers below only get or set the state's value; handlers use them so that
 * every change goes through the same MutableState objects the composable reads.
 */
private fun writeLevel(state: MutableState<ProtectionLevel>, value: ProtectionLevel) {
    state.value = value
}

private fun writeError(state: MutableState<String?>, value: String?) {
    state.value = value
}

private fun writeLat(state: MutableState<Double?>, value: Double?) {
    state.value = value
}

private fun writeLon(state: MutableState<Double?>, value: Double?) {
    state.value = value
}

private fun writePlace(state: MutableState<String>, value: String) {
    state.value = value
}

private fun writeQuery(state: MutableState<String>, value: String) {
    state.value = value
}

private fun writeResults(state: MutableState<List<Address>>, value: List<Address>) {
    state.value = value
}

private fun writeLocMsg(state: MutableState<String?>, value: String?) {
    state.value = value
}

private fun writeDismissed(state: MutableState<Set<String>>, value: Set<String>) {
    state.value = value
}

private fun readName(state: MutableState<String>): String = state.value

private fun readNotes(state: MutableState<String>): String = state.value

private fun readLevel(state: MutableState<ProtectionLevel>): ProtectionLevel = state.value

private fun readBreeding(state: MutableState<Boolean>): Boolean = state.value
private fun writeBreeding(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun readLowerWarned(state: MutableState<Boolean>): Boolean = state.value
private fun writeLowerWarned(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun readErrorText(state: MutableState<String>): String = state.value

private fun readUnmarkStep(state: MutableState<Int>): Int = state.value
private fun writeUnmarkStep(state: MutableState<Int>, value: Int) { state.value = value }

private fun readLat(state: MutableState<Double?>): Double? = state.value

private fun readLon(state: MutableState<Double?>): Double? = state.value

private fun readPlace(state: MutableState<String>): String = state.value

private fun readQuery(state: MutableState<String>): String = state.value

private fun readResults(state: MutableState<List<Address>>): List<Address> = state.value

private fun readLocMsg(state: MutableState<String?>): String? = state.value

/**
 * Liest den aktuellen Ort aus und übernimmt ihn als Stelle. Fehlt die
 * Berechtigung oder schlägt die Ermittlung fehl, verweist die Meldung auf die
 * manuelle Ortssuche.
 */
@SuppressLint("MissingPermission")
private fun fetchLocation(
    context: Context,
    lat: MutableState<Double?>,
    lon: MutableState<Double?>,
    place: MutableState<String>,
    locMsg: MutableState<String?>,
    featureResults: MutableState<List<Address>>,
    scope: CoroutineScope,
) {
    try {
        // Every step is inside the try, so a missing permission ends with the permission message
        // and any other exception with the message that points to the place search.
        val manager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // GPS is preferred over the network provider; the chosen provider is only used for the
        // single update, while the recent-fix check below asks both providers.
        val provider = when {
            manager.isProviderEnabled(LocationManager.GPS_PROVIDER) -> LocationManager.GPS_PROVIDER
            manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) -> LocationManager.NETWORK_PROVIDER
            else -> null
        }
        // With both providers switched off, only the message is set and no state changes.
        if (provider == null) {
            locMsg.value = "Die Standortdienste sind aus. Bitte in Android einschalten."
            return
        }
        // Übernimmt die Koordinaten und sucht im Hintergrund einen Namen für den Ort.
        fun accept(loc: Location) {
            // Accepting overwrites latitude, longitude and place and clears any shown search
            // results.
            lat.value = loc.latitude
            lon.value = loc.longitude
            place.value = "Aktueller Standort"
            featureResults.value = emptyList()
            // Accuracy is a radius in meters, truncated to whole meters for the message.
            locMsg.value = "Standort übernommen (ungefähr ${loc.accuracy.toInt()} m genau)."
            // The coroutine runs in the editor's composition scope and is cancelled when the
            // editor leaves composition; a non-blank label found by findPlaceName replaces the
            // placeholder place text.
            scope.launch {
                val label = withContext(Dispatchers.IO) { findPlaceName(context, loc) }
                if (!label.isNullOrBlank()) place.value = label
            }
        }
        // This message stays until accept replaces it or an exception sets an error message.
        locMsg.value = "Standort wird ermittelt …"
        // Liegt bereits eine Messung vor, die jünger als zwei Minuten ist, wird
        // die genaueste davon sofort übernommen.
        val warm = listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)
            .mapNotNull { runCatching { manager.getLastKnownLocation(it) }.getOrNull() }
            .filter { System.currentTimeMillis() - it.time < 120_000 }
            .minByOrNull { it.accuracy }
        // Accuracy is a radius, so the smallest value is the most precise fix: a 12 m GPS fix from
        // 30 s ago wins over a 40 m network fix, and a fix older than 120 000 ms is ignored.
        if (warm != null) {
            accept(warm)
            return
        }
        // Registered on the main looper, so accept writes the state on the main thread; if no fix
        // ever arrives, the "being determined" message remains.
        manager.requestSingleUpdate(
            provider,
            object : LocationListener {
                // Each fix goes through the same accept path as a recent cached fix.
                override fun onLocationChanged(loc: Location) = accept(loc)

                // The remaining listener callbacks do nothing; only the location update matters
                // here.
                @Deprecated("Deprecated in Java")
                override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) = Unit

                override fun onProviderEnabled(provider: String) = Unit

                override fun onProviderDisabled(provider: String) = Unit
            },
            Looper.getMainLooper(),
        )
    } catch (e: SecurityException) {
        // Same text as the permission-denied branch of the launcher in SpotEditor.
        locMsg.value = "Ohne Berechtigung kein Standort. Du kannst den Ort auch über die Ortssuche finden."
    } catch (e: Exception) {
        locMsg.value = "Der Standort konnte nicht ermittelt werden. Bitte nutze die Ortssuche."
    }
}

/**
 * Sucht den eingegebenen Ort über den Geocoder von Android und zeigt die
 * Treffer an.
 */
private fun searchPlace(
    context: Context,
    query: MutableState<String>,
    locMsg: MutableState<String?>,
    featureResults: MutableState<List<Address>>,
    scope: CoroutineScope,
) {
    // An empty or whitespace-only query returns without setting any message.
    val q = readQuery(query).trim()
    if (q.isEmpty()) return
    // Without a geocoder backend the search cannot run, and the message points to the device
    // location instead.
    if (!Geocoder.isPresent()) {
        locMsg.value = "Auf diesem Gerät gibt es keine Ortssuche. Nutze „Aktueller Standort“."
        return
    }
    locMsg.value = "Suche läuft …"
    // Old results are cleared before the lookup so stale hits do not stay visible while the new
    // search runs.
    featureResults.value = emptyList()
    scope.launch {
        // A null result is treated as a failed search and an empty list as nothing found; both
        // cases set a message and leave the results empty.
        val results = withContext(Dispatchers.IO) { searchPlaceAddresses(context, q) }
        when {
            results == null ->
                locMsg.value = "Die Suche ist nicht möglich. Bitte prüfe dein Internet."
            results.isEmpty() ->
                locMsg.value =
                    "Nichts gefunden. Versuche den Ort mit Stadt, zum Beispiel „Stadtpark Münster“."
            else -> {
                // Showing hits also clears the "Suche läuft" message.
                featureResults.value = results
                locMsg.value = null
            }
        }
    }
}
