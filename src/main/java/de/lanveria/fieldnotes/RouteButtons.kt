/*
 * Shows a progress line, an error line and two buttons. The first button runs the caller's suspend
 * `resolve` on the IO dispatcher and turns a found `Poi` into a `NavRequest`. The second button
 * passes the context straight to `onGoogle`. `poiFromAddress` and `poiNearby` have the
 * `Result<Poi>` shape that `resolve` expects, and their failure messages become the error line.
 */
package de.lanveria.fieldnotes

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Routen-Knöpfe: Der erste löst über [resolve] ein Ziel auf (im IO-Dispatcher)
 * und erzeugt daraus einen NavRequest; der zweite übergibt an Google Maps.
 */
@Composable
fun RouteButtons(
    mapLabel: String,
    resolve: suspend (android.content.Context) -> Result<Poi>,
    onGoogle: (android.content.Context) -> Unit,
) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // `busy` makes taps during a running search do nothing and shows the progress text. `msg`
    // holds the last failure text.
    var busy by remember { mutableStateOf(false) }
    var msg by remember { mutableStateOf<String?>(null) }

    // Status- und Fehleranzeige
    if (busy) Text("Ziel wird gesucht …", color = warmWhite, fontSize = 13.sp)
    msg?.let { Text(it, color = errorColor, fontSize = 13.sp) }

    SecondaryButton(mapLabel, {
        if (!busy) {
            // The old error is cleared as soon as a new search starts.
            busy = true; msg = null
            scope.launch {
                // The coroutine returns to the scope's dispatcher after the IO block, so the state
                // writes below happen there. Leaving the composition cancels the scope, and with
                // it the search.
                val r = withContext(Dispatchers.IO) { resolve(ctx) }
                busy = false
                r.onSuccess { poi -> NavRequest.toPoint(poi.lat, poi.lon, poi.name) }
                // A failure without a message falls back to the fixed text.
                r.onFailure { msg = it.message ?: "Das Ziel wurde nicht gefunden." }
            }
        }
    })
    SecondaryButton("In Google Maps öffnen", { onGoogle(ctx) })
}

/** Löst eine Adresse zu einem Ziel-POI auf (Vorwärts-Geokodierung). */
fun poiFromAddress(ctx: android.content.Context, address: String): Result<Poi> {
    // A null hit becomes a failure, and the button shows its message.
    val hit = geocodeFirst(ctx, address)
        ?: return Result.failure(Exception(
            "Die Adresse wurde nicht gefunden. Bitte genauer eintragen (Straße, Ort)."))
    // The name is the address cut to 60 characters, so a 75-character address keeps only its first
    // 60.
    return Result.success(Poi(address.take(60), hit.lat, hit.lon, 0.0))
}

/** Nächster POI passend zu den Filtern um den zuletzt bekannten Standort. */
fun poiNearby(ctx: android.content.Context, filters: List<String>): Result<Poi> {
    // Without a last known location, no search is made at all.
    val loc = lastKnownLocation(ctx)
        ?: return Result.failure(Exception(
            "Kein Standort bekannt. Bitte einmal die Karte öffnen und den Standort erlauben, oder \u201eIn Google Maps öffnen\u201c nutzen."))
    return findNearestPoi(loc, filters)
}
