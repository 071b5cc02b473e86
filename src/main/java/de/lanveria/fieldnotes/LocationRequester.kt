/*
 * Turns a location request into a callable that a composable can hand out. The returned lambda
 * delivers the last known position at once when a location permission is already held. Otherwise
 * it parks the callback in state, opens the permission dialog and carries on from the launcher's
 * result. Each call ends in exactly one call to either the callback or onError, and a missing
 * position counts as an error too.
 */
package de.lanveria.fieldnotes

import android.Manifest
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat
import org.maplibre.android.geometry.LatLng

/**
 * Asks for the location permission when needed and hands the last known position to the caller's
 * callback; without permission or position, [onError] gets the reason.
 */
@Composable
fun rememberLocationRequester(onError: (String) -> Unit): ((LatLng) -> Unit) -> Unit {
    val ctx = LocalContext.current
    // Holds the callback only while the permission dialog is open, because the launcher's result
    // handler has no other way to reach it.
    var waiting by remember { mutableStateOf<((LatLng) -> Unit)?>(null) }
    fun deliver(onPoint: (LatLng) -> Unit) {
        lastKnownLocation(ctx)?.let(onPoint)
            ?: onError("Noch kein Standort verfügbar. Tippe den Ort auf der Karte an.")
    }
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { result ->
        val onPoint = waiting
        // Cleared before delivering, so a later result cannot reuse a callback that was already
        // served.
        waiting = null
        // Either permission is enough, fine or coarse. An empty result map makes any() false and
        // leads to onError.
        if (result.values.any { it } && onPoint != null) deliver(onPoint)
        else onError("Ohne Berechtigung kein Standort. Tippe den Ort auf der Karte an.")
    }
    return { onPoint ->
        val granted = listOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
            .any { ContextCompat.checkSelfPermission(ctx, it) == PackageManager.PERMISSION_GRANTED }
        if (granted) deliver(onPoint)
        else {
            // Must be stored before launch, or the result handler would find no callback and
            // report a refusal.
            waiting = onPoint
            launcher.launch(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION))
        }
    }
}
