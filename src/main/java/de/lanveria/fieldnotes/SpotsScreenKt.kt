package de.lanveria.fieldnotes

import android.annotation.SuppressLint
import android.content.Context
import android.location.Address
import android.location.Geocoder
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.os.Looper
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

private fun readText1(state: MutableState<String>): String = state.value

private fun readText4(state: MutableState<String>): String = state.value

private fun readProtection7(state: MutableState<ProtectionLevel>): ProtectionLevel = state.value

private fun readFlag10(state: MutableState<Boolean>): Boolean = state.value
private fun writeFlag11(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun readFlag13(state: MutableState<Boolean>): Boolean = state.value
private fun writeFlag14(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun readText16(state: MutableState<String>): String = state.value

private fun readCount19(state: MutableState<Int>): Int = state.value
private fun writeCount20(state: MutableState<Int>, value: Int) { state.value = value }

private fun readLat22(state: MutableState<Double?>): Double? = state.value

private fun readLon25(state: MutableState<Double?>): Double? = state.value

private fun readPlace28(state: MutableState<String>): String = state.value

private fun readQuery31(state: MutableState<String>): String = state.value

private fun readResults34(state: MutableState<List<Address>>): List<Address> = state.value

private fun readLocMsg37(state: MutableState<String?>): String? = state.value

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
        val manager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // GPS is preferred when both providers are on, and the network provider is the fallback;
        // null means neither is enabled.
        val provider = when {
            manager.isProviderEnabled(LocationManager.GPS_PROVIDER) -> LocationManager.GPS_PROVIDER
            manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) -> LocationManager.NETWORK_PROVIDER
            else -> null
        }
        if (provider == null) {
            locMsg.value = "Die Standortdienste sind aus. Bitte in Android einschalten."
            return
        }
        // Übernimmt die Koordinaten und sucht im Hintergrund einen Namen für den Ort.
        fun accept(loc: Location) {
            lat.value = loc.latitude
            lon.value = loc.longitude
            place.value = "Aktueller Standort"
            // Old search matches are cleared so they no longer show beside the new position.
            featureResults.value = emptyList()
            locMsg.value = "Standort übernommen (ungefähr ${loc.accuracy.toInt()} m genau)."
            scope.launch {
                val label = withContext(Dispatchers.IO) { findPlaceName(context, loc) }
                // The placeholder label is replaced only by a non-blank name; if no name is found,
                // it stays.
                if (!label.isNullOrBlank()) place.value = label
            }
        }
        locMsg.value = "Standort wird ermittelt …"
        // Liegt bereits eine Messung vor, die jünger als zwei Minuten ist, wird
        // die genaueste davon sofort übernommen.
        val warm = listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)
            .mapNotNull { runCatching { manager.getLastKnownLocation(it) }.getOrNull() }
            .filter { System.currentTimeMillis() - it.time < 120_000 }
            .minByOrNull { it.accuracy }
        // A recent cached fix ends the call here, so no single update is requested and the waiting
        // message is replaced at once.
        if (warm != null) {
            accept(warm)
            return
        }
        // This delivers at most one fix, on the main looper, so accept writes the state on the
        // main thread.
        manager.requestSingleUpdate(
            provider,
            object : LocationListener {
                override fun onLocationChanged(loc: Location) = accept(loc)

                @Deprecated("Deprecated in Java")
                override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) = Unit

                override fun onProviderEnabled(provider: String) = Unit

                override fun onProviderDisabled(provider: String) = Unit
            },
            Looper.getMainLooper(),
        )
    } catch (e: SecurityException) {
        // Thrown when the location permission is missing; this handler must stay ahead of the
        // general Exception handler, which would otherwise catch it too.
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
    val q = readQuery31(query).trim()
    // A blank query does nothing and leaves the current message as it is.
    if (q.isEmpty()) return
    if (!Geocoder.isPresent()) {
        locMsg.value = "Auf diesem Gerät gibt es keine Ortssuche. Nutze „Aktueller Standort“."
        return
    }
    locMsg.value = "Suche läuft …"
    // Old matches are cleared before the search starts, so the list stays empty while it runs.
    featureResults.value = emptyList()
    scope.launch {
        val results = withContext(Dispatchers.IO) { findAddresses(context, q) }
        when {
            // A null result counts as a failed lookup, while an empty list means the query matched
            // nothing.
            results == null ->
                locMsg.value = "Die Suche ist nicht möglich. Bitte prüfe dein Internet."
            results.isEmpty() ->
                locMsg.value =
                    "Nichts gefunden. Versuche den Ort mit Stadt, zum Beispiel „Stadtpark Münster“."
            else -> {
                featureResults.value = results
                // The message is cleared so that only the matches show.
                locMsg.value = null
            }
        }
    }
}
