package de.lanveria.fieldnotes

import android.content.Context
import android.content.Intent
import android.location.Address
import android.net.Uri
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.UriHandler
import java.util.Locale

private fun spotEditorLambda45(state: MutableState<Set<String>>): Set<String> = state.value

/** Takes over a picked address search result as the spot location and clears the search. */
private fun onAddressPicked(
    address: Address,
    label: String,
    latState: MutableState<Double?>,
    lonState: MutableState<Double?>,
    labelState: MutableState<String>,
    resultsState: MutableState<List<Address>>,
    searchErrorState: MutableState<String?>,
    queryState: MutableState<String>
) {
    spotEditorLambda23(latState, address.latitude)
    spotEditorLambda26(lonState, address.longitude)
    spotEditorLambda29(labelState, label)
    spotEditorLambda35(resultsState, emptyList())
    spotEditorLambda38(searchErrorState, null)
    spotEditorLambda32(queryState, "")
}

/** Opens the spot in an external map app via a geo: URI; failures are ignored. */
private fun RowScope.openSpotInMaps(
    uriHandler: UriHandler,
    lat: Double?,
    lon: Double?,
    nameState: MutableState<String>
) {
    runCatching {
        // Encoding keeps spaces or parentheses in the name from breaking the geo: query.
        val label = Uri.encode(spotEditorLambda1(nameState).ifBlank { "Spot" })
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
    val name = spotEditorLambda1(nameState).ifBlank { "Spot" }
    val place = spotEditorLambda28(placeState).ifBlank { "Standort" }
    val text = "$name: $place\nhttps://www.openstreetmap.org/?mlat=$lat&mlon=$lon#map=16/$lat/$lon"
    val intent = Intent(Intent.ACTION_SEND)
    intent.type = "text/plain"
    intent.putExtra(Intent.EXTRA_TEXT, text)
    runCatching {
        // The chooser lets the user pick the target app each time.
        context.startActivity(Intent.createChooser(intent, "Ort teilen"))
    }
}

private fun onLevelPicked(
    level: ProtectionLevel,
    levelState: MutableState<ProtectionLevel>,
    pickerOpenState: MutableState<Boolean>
) {
    spotEditorLambda8(levelState, level)
    spotEditorLambda14(pickerOpenState, false)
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
    favoriteState: MutableState<Boolean>,
    latState: MutableState<Double?>,
    lonState: MutableState<Double?>,
    placeState: MutableState<String>
) {
    // A blank name stops the save before any confirmation is asked.
    if (spotEditorLambda1(nameState).isBlank()) {
        spotEditorLambda17(errorState, "Bitte einen Namen eingeben.")
        return
    }
    // The first save sets the confirm flag and returns; the next save passes because the flag is
    // already true.
    if (needsConfirmation && !spotEditorLambda13(confirmState)) {
        spotEditorLambda14(confirmState, true)
        return
    }
    onSave(
        spotEditorLambda1(nameState), spotEditorLambda4(notesState), spotEditorLambda7(levelState),
        spotEditorLambda10(favoriteState), spotEditorLambda22(latState), spotEditorLambda25(lonState),
        spotEditorLambda28(placeState)
    )
}

/** Advances from step 1 to step 2; otherwise closes the dialog, remembers [keys] and resets the step. */
private fun onDialogConfirmed(
    keys: List<String>,
    stepState: MutableState<Int>,
    dialogOpenState: MutableState<Boolean>,
    seenState: MutableState<Set<String>>
) {
    if (spotEditorLambda19(stepState) == 1) {
        spotEditorLambda20(stepState, 2)
    } else {
        spotEditorLambda11(dialogOpenState, false)
        // The set union drops keys that were already seen, so repeated confirmations do not grow
        // the set.
        spotEditorLambda46(seenState, spotEditorLambda45(seenState) + keys)
        // Step 0 is the value later dialogs start from.
        spotEditorLambda20(stepState, 0)
    }
}

/** Parses free-text coordinates such as "51.52830, 10.41500" / "51.52830 10.41500" / comma-decimal. */
fun parseCoords(text: String): Pair<Double, Double>? {
    // Semicolons count as separators, so "51.5283;10.415" splits into two values.
    val t = text.trim().replace(';', ' ')
        .replace(Regex(",\\s+"), " ") // a comma followed by whitespace separates the values; decimal commas like "51,527" are not followed by whitespace
    if (t.isBlank()) return null
    // Commas become dots only after splitting, so "51,5283 10,415" parses as 51.5283 and 10.415,
    // while an unspaced "51,5,10,4" stays one token and fails.
    val nums = t.split(Regex("\\s+")).map { it.replace(',', '.').toDoubleOrNull() }
    // Anything but exactly two numeric tokens yields null, including a third value such as an
    // altitude.
    if (nums.size == 2 && nums.all { it != null }) {
        val (lat, lon) = nums[0]!! to nums[1]!!
        // Out-of-range values yield null rather than being clamped; latitude is checked first, so
        // swapped pairs like "120, 45" fail.
        if (lat in -90.0..90.0 && lon in -180.0..180.0) return lat to lon
    }
    return null
}

/**
 * Locale.US keeps the dot as decimal mark, so 51.5283, 10.415 gives "51.52830, 10.41500", which
 * parseCoords reads back.
 */
fun formatCoords(lat: Double, lon: Double): String = "%.5f, %.5f".format(Locale.US, lat, lon)

private fun spotEditorLambda2(state: MutableState<String>, value: String) {
    state.value = value
}

private fun spotEditorLambda5(state: MutableState<String>, value: String) {
    state.value = value
}

private fun spotEditorLambda8(state: MutableState<ProtectionLevel>, value: ProtectionLevel) {
    state.value = value
}

private fun spotEditorLambda17(state: MutableState<String?>, value: String?) {
    state.value = value
}

private fun spotEditorLambda23(state: MutableState<Double?>, value: Double?) {
    state.value = value
}

private fun spotEditorLambda26(state: MutableState<Double?>, value: Double?) {
    state.value = value
}

private fun spotEditorLambda29(state: MutableState<String>, value: String) {
    state.value = value
}

private fun spotEditorLambda32(state: MutableState<String>, value: String) {
    state.value = value
}

private fun spotEditorLambda35(state: MutableState<List<Address>>, value: List<Address>) {
    state.value = value
}

private fun spotEditorLambda38(state: MutableState<String?>, value: String?) {
    state.value = value
}

private fun spotEditorLambda46(state: MutableState<Set<String>>, value: Set<String>) {
    state.value = value
}
