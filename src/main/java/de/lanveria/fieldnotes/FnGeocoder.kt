/*
 * Looks up places by free text against a JSON search endpoint and turns the results into PlaceHit
 * values. Each call blocks, first on the shared throttle and then on the network.
 */
package de.lanveria.fieldnotes

import org.json.JSONArray
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.Locale

/**
 * Ortssuche über Nominatim, gedrosselt auf höchstens eine Anfrage je 1,1 Sekunden.
 */
internal object FnGeocoder {
    private var previous = 0L
    private val lock = Any()

    fun search(query: String): List<PlaceHit> {
        // The lock is held while sleeping, so concurrent callers queue and each gets its own slot;
        // a call made 400 ms after the last one waits 700 ms.
        synchronized(lock) {
            val waitMs = 1100L - (System.currentTimeMillis() - previous)
            if (waitMs > 0) Thread.sleep(waitMs)
            previous = System.currentTimeMillis()
        }
        // A system property can override the host, and at most eight results are requested.
        val url = System.getProperty("fieldnotes.nominatim.url", "https://nominatim.openstreetmap.org") +
            "/search?format=jsonv2&limit=8&q=" +
            URLEncoder.encode(query.trim(), Charsets.UTF_8.name())
        val connection = URL(url).openConnection() as HttpURLConnection
        connection.connectTimeout = 12_000
        connection.readTimeout = 12_000
        connection.setRequestProperty("User-Agent", "TrailLogApp/1.0 (+https://traillog.example/)")
        connection.setRequestProperty("Accept-Language", Locale.getDefault().toLanguageTag())
        try {
            // An error response throws when inputStream is read, and disconnect still runs;
            // results without numeric lat or lon are dropped.
            val array = JSONArray(connection.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() })
            return (0 until array.length()).mapNotNull { index ->
                val json = array.optJSONObject(index) ?: return@mapNotNull null
                val lat = json.optString("lat").toDoubleOrNull() ?: return@mapNotNull null
                val lon = json.optString("lon").toDoubleOrNull() ?: return@mapNotNull null
                PlaceHit(json.optString("display_name"), lat, lon)
            }
        } finally {
            connection.disconnect()
        }
    }
}
