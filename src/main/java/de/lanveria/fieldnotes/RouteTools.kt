/*
 * Fetches a route from an OSRM routing service and reduces it to a thinned polyline with its
 * distance and duration. It also opens routes or searches in Google Maps through a view intent,
 * and finds the Overpass match nearest to a point. Both network functions wrap every failure in a
 * Result via runCatching. Each failure is an IllegalStateException carrying a user-facing German
 * message. Both read their base address from a system property, so it can be overridden before the
 * call, and the filter builders produce Overpass tag filters that findNearestPoi joins into one
 * union query.
 */
package de.lanveria.fieldnotes

import android.content.Context
import android.content.Intent
import android.net.Uri
import java.net.HttpURLConnection
import java.net.URL
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt
import org.json.JSONObject
import org.maplibre.android.geometry.LatLng

// --- Routing über den OpenStreetMap-Routendienst (OSRM, direkt aus der App) --------------------------------------

fun requestRouteMode(mode: TravelMode, origin: LatLng, dest: LatLng): Result<MapRoute> = runCatching {
    // OSRM takes longitude before latitude in each pair, with the two points separated by a
    // semicolon; geometries=geojson makes the route line a GeoJSON coordinate array.
    val url = System.getProperty("fieldnotes.osrm.url", "https://routing.openstreetmap.de") + "/" + mode.profile + "/route/v1/driving/" +
        "${origin.longitude},${origin.latitude};${dest.longitude},${dest.latitude}" +
        "?overview=full&geometries=geojson&steps=false"
    // The call blocks, and the connection is disconnected in the finally block on every path,
    // including thrown errors.
    val connection = URL(url).openConnection() as HttpURLConnection
    try {
        connection.connectTimeout = 12_000
        connection.readTimeout = 18_000
        connection.setRequestProperty("User-Agent", "ExampleFieldNotes/1.0 (route preview)")
        val status = connection.responseCode
        // On a non-2xx status the error stream is read instead, and a missing stream yields an
        // empty body; the body is drained before the status check throws.
        val body = (if (status in 200..299) connection.inputStream else connection.errorStream)
            ?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
        if (status !in 200..299) {
            throw IllegalStateException("Routendienst antwortet mit HTTP " + status + ".")
        }
        val root = JSONObject(body)
        // A 2xx reply can still report failure through its code field, for example when no route
        // connects the two points.
        if (root.optString("code") != "Ok") {
            throw IllegalStateException("Für diese Strecke wurde keine Route (" + mode.label + ") gefunden.")
        }
        val routes = root.optJSONArray("routes")
            ?: throw IllegalStateException("Keine Routendaten erhalten.")
        val route = routes.optJSONObject(0)
            ?: throw IllegalStateException("Keine Routendaten erhalten.")
        val coords = route.optJSONObject("geometry")?.optJSONArray("coordinates")
            ?: throw IllegalStateException("Die Routenlinie fehlt.")
        // GeoJSON pairs are [lon, lat], so index 1 becomes latitude; entries shorter than two
        // values are dropped instead of failing the whole route.
        val polyline = (0 until coords.length()).mapNotNull { i ->
            val pair = coords.optJSONArray(i)
            if (pair == null || pair.length() < 2) null else LatLng(pair.getDouble(1), pair.getDouble(0))
        }
        if (polyline.size < 2) {
            throw IllegalStateException("Die Routenlinie ist unvollständig.")
        }
        // Linie ausdünnen (max. ~800 Stützpunkte)
        val step = maxOf(1, Math.ceil(polyline.size / 800.0).toInt())
        // Example: 2,000 points give step ceil(2.5) = 3, keeping indices 0, 3, …, 1998 plus the
        // last index 1999, which is 668 points. The end point is always kept so the line reaches
        // the destination, and 800 points or fewer give step 1 and keep everything.
        val simplified = polyline.filterIndexed { i, _ -> i % step == 0 || i == polyline.lastIndex }
        val distance = route.optDouble("distance", Double.NaN)
        val duration = route.optDouble("duration", Double.NaN)
        // A missing field arrives as NaN and fails isFinite, so missing, zero and negative values
        // are all rejected alike.
        if (!distance.isFinite() || distance <= 0 || !duration.isFinite() || duration <= 0) {
            throw IllegalStateException("Entfernung oder Fahrzeit fehlt.")
        }
        // Distance and duration are passed on in the service's units, meters and seconds.
        MapRoute(distance, duration, simplified)
    } finally {
        connection.disconnect()
    }
}

// --- Externe Routen-Öffnung (Google Maps) ----------------------------------------------------------------

private fun startView(context: Context, uri: String, chooser: String) {
    // Any failure to start the activity, such as no app handling the intent, is swallowed, so the
    // call then does nothing visible.
    runCatching {
        context.startActivity(Intent.createChooser(Intent(Intent.ACTION_VIEW, Uri.parse(uri)), chooser))
    }
}

fun openGoogleMapsRoute(context: Context, lat: Double, lon: Double, mode: TravelMode, origin: LatLng?) {
    val google = mode.google
    // Without an origin the origin parameter is left out entirely; coordinates go in as plain
    // decimal text through string concatenation.
    val from = if (origin == null) "" else "&origin=" + origin.latitude + "," + origin.longitude
    val uri = "https://www.google.com/maps/dir/?api=1" +
        "&destination=" + lat + "," + lon +
        "&travelmode=" + google + from
    startView(context, uri, "In Google Maps öffnen")
}

fun openGoogleMapsText(context: Context, text: String, mode: TravelMode, search: Boolean) {
    // The text is trimmed and form-encoded, so spaces become plus signs and reserved characters
    // are percent-escaped.
    val query = java.net.URLEncoder.encode(text.trim(), Charsets.UTF_8.name())
    // A search ignores the travel mode; otherwise the text becomes the route destination.
    val uri = if (search) {
        "https://www.google.com/maps/search/?api=1&query=" + query
    } else {
        "https://www.google.com/maps/dir/?api=1&destination=" + query + "&travelmode=" + mode.google
    }
    startView(context, uri, "In Google Maps öffnen")
}

// --- Außer-Haus-Suche über OpenStreetMap Overpass -------------------------------------------------

private fun meters(a: LatLng, lat: Double, lon: Double): Double {
    // Haversine great-circle distance on a sphere of mean Earth radius in meters; property is the
    // squared half-chord term. Example: points 0.01° of latitude apart give about 1,112 m.
    val r = 6_371_000.0
    val dLat = Math.toRadians(lat - a.latitude) / 2.0
    val dLon = Math.toRadians(lon - a.longitude) / 2.0
    val property = sin(dLat) * sin(dLat) +
        cos(Math.toRadians(a.latitude)) * cos(Math.toRadians(lat)) * sin(dLon) * sin(dLon)
    return r * 2.0 * atan2(sqrt(property), sqrt(1.0 - property))
}

/**
 * Removes double quotes and backslashes, then trims; every other character is kept as is.
 */
private fun regexSafe(value: String): String = value.replace(Regex("[\"\\\\]"), "").trim()

/** Overpass-Filter, um ein Geschäft mit dem angegebenen Namen in der Nähe zu finden. */
fun chainFilters(name: String): List<String> {
    val safe = regexSafe(name)
    // Matches the name case-insensitively as a pattern and additionally requires a shop tag of any
    // value.
    return listOf("[\"name\"~\"" + safe + "\",i][\"shop\"]")
}

/** Overpass-Filter je Annahme-Art. */
fun pickupFilters(kind: String): List<String> = when (kind) {
    "DHL Packstation" -> listOf(
        "[\"amenity\"=\"parcel_locker\"][\"brand\"~\"DHL\",i]",
        "[\"name\"~\"Packstation\",i]"
    )
    "Amazon Locker" -> listOf(
        "[\"name\"~\"Amazon (Locker|Hub)\",i]",
        "[\"brand\"~\"Amazon\",i][\"amenity\"=\"parcel_locker\"]"
    )
    "DHL Paketshop" -> listOf(
        "[\"name\"~\"DHL.*(Paketshop|Paketannahme)\",i]",
        "[\"post_office:brand\"~\"DHL\",i]"
    )
    "DPD Pickup" -> listOf("[\"name\"~\"DPD\",i]")
    "Hermes PaketShop" -> listOf("[\"name\"~\"Hermes\",i]")
    else -> emptyList()
}

fun findNearestPoi(origin: LatLng, filters: List<String>, radiusMeters: Int = 20_000): Result<Poi> = runCatching {
    // An empty list, such as one from an unknown kind in pickupFilters, fails before any network
    // call.
    if (filters.isEmpty()) {
        throw IllegalStateException("Für diese Auswahl gibt es keine Suche.")
    }
    // For example, radius 20,000 at (52.5, 13.4) gives "(around:20000,52.5,13.4)", which is
    // appended to each filter.
    val around = "(around:" + radiusMeters + "," + origin.latitude + "," + origin.longitude + ")"
    // Each filter becomes its own nwr statement inside one union. "out center" gives ways and
    // relations a centre point. Every element in the radius comes back, so the nearest is picked
    // among all of them.
    val query = "[out:json][timeout:25];(" + filters.joinToString("") { "nwr" + it + around + ";" } + ");out center;"
    // The query is sent by POST as a form field named data, encoded below.
    val connection = URL(System.getProperty("fieldnotes.overpass.url", "https://overpass-api.de") + "/api/interpreter").openConnection() as HttpURLConnection
    try {
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.connectTimeout = 12_000
        connection.readTimeout = 30_000
        connection.setRequestProperty("User-Agent", "ExampleFieldNotes/1.0 (+https://fieldnotes.example/)")
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
        // The body must be written before responseCode is read, because reading the code sends the
        // request.
        connection.outputStream.use { stream ->
            val encoded = "data=" + java.net.URLEncoder.encode(query, Charsets.UTF_8.name())
            stream.write(encoded.toByteArray(Charsets.UTF_8))
        }
        if (connection.responseCode !in 200..299) {
            throw IllegalStateException("Die Suche antwortet mit HTTP " + connection.responseCode + ". Bitte später erneut versuchen.")
        }
        val body = connection.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
        val elements = JSONObject(body).optJSONArray("elements")
            ?: throw IllegalStateException("Keine Antwort der Suche.")
        var nearest: Poi? = null
        for (i in 0 until elements.length()) {
            val element = elements.optJSONObject(i) ?: continue
            val center = element.optJSONObject("center")
            // Nodes carry lat and lon directly, while ways and relations only have the center
            // added by "out center"; an element with neither ends up as NaN and is skipped.
            val lat = if (element.has("lat")) element.optDouble("lat") else center?.optDouble("lat") ?: Double.NaN
            val lon = if (element.has("lon")) element.optDouble("lon") else center?.optDouble("lon") ?: Double.NaN
            if (!lat.isFinite() || !lon.isFinite()) continue
            val tags = element.optJSONObject("tags")
            // The label's name falls back from name to brand to operator, then to a fixed
            // placeholder.
            val name = tags?.optString("name").orEmpty()
                .ifBlank { tags?.optString("brand").orEmpty() }
                .ifBlank { tags?.optString("operator").orEmpty() }
                .ifBlank { "Treffer" }
            // Street and house number are joined with a space when present, for example
            // "Hauptstraße 5", and appended after a comma.
            val addressLine = listOf(
                tags?.optString("addr:street").orEmpty(),
                tags?.optString("addr:housenumber").orEmpty()
            ).filter { it.isNotBlank() }.joinToString(" ")
            val label = if (addressLine.isBlank()) name else name + ", " + addressLine
            val distance = meters(origin, lat, lon)
            // The strict less-than keeps the first element found when two lie at equal distance.
            if (nearest == null || distance < nearest.meters) {
                nearest = Poi(label, lat, lon, distance)
            }
        }
        // The radius is shown in whole kilometers by integer division, so 20,000 m prints 20 and
        // 1,500 m prints 1.
        nearest ?: throw IllegalStateException("Im Umkreis von " + (radiusMeters / 1000) + " km wurde nichts gefunden.")
    } finally {
        connection.disconnect()
    }
}
