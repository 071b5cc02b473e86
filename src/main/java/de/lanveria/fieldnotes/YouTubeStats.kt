/*
 * Fetches the signed-in user's own YouTube channel totals from the YouTube Analytics reports
 * endpoint and shows them in a Compose card. YouTubeStatsCard keeps the access token, the selected
 * range label, the last result, a busy flag and an error text in remembered state, so nothing
 * outlives the composition. connect asks Google Identity for the read-only analytics scope, going
 * through the consent screen via authLauncher when needed; both paths store the token and call
 * load. load runs fetchYtStats on the IO dispatcher, and a 401 clears token and stats so the card
 * falls back to the connect button.
 */
package de.lanveria.fieldnotes

import android.app.Activity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.IntentSenderRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.sp
import com.google.android.gms.auth.api.identity.AuthorizationRequest
import com.google.android.gms.auth.api.identity.Identity
import com.google.android.gms.common.api.Scope
import java.text.NumberFormat
import java.time.LocalDate
import java.time.LocalTime
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.HttpUrl.Companion.toHttpUrl
import org.json.JSONObject

// Statistik des eigenen YouTube-Kanals. Dafür braucht es einen Google-Zugang:
// die Nutzerin meldet sich über die Google-Anmeldung auf dem Gerät an und
// erlaubt ausdrücklich, die Statistik ihres eigenen Kanals zu lesen. Der
// Zugriffscode wird nicht dauerhaft aufbewahrt.
private const val YT_SCOPE = "https://www.googleapis.com/auth/yt-analytics.readonly"

/**
 * The calls below use execute(), which blocks, so fetchYtStats is only called from inside
 * withContext(Dispatchers.IO) in load.
 */
private val ytClient = OkHttpClient()

// Die Kennzahlen, die wir bei der YouTube-Analytics-API für den eigenen Kanal anfragen
// (keine Einnahmen).
private val METRICS = listOf(
    "views",
    "estimatedMinutesWatched",
    "averageViewDuration",
    "subscribersGained",
    "subscribersLost",
    "likes",
    "comments",
)

/**
 * Requests totals for `days` full days ending yesterday and maps the first returned row by column
 * name; it throws YtAuthException on 401 and a plain Exception for any other failure status.
 */
fun fetchYtStats(token: String, days: Int): YtStats {
    val end = LocalDate.now().minusDays(1)
    // Both ends are inclusive: with days = 28 and end = day D, start is D minus 27, giving 28
    // dates; days = 1 makes start equal end.
    val start = end.minusDays((days - 1).toLong())
    // The base URL can be replaced through a system property; toHttpUrl throws if that value is
    // not a valid URL, and the exception propagates to load's runCatching.
    val url = (System.getProperty("fieldnotes.youtube.analytics.url", "https://youtubeanalytics.googleapis.com") + "/v2/reports").toHttpUrl().newBuilder()
        .addQueryParameter("ids", "channel==MINE")
        .addQueryParameter("startDate", start.toString())
        .addQueryParameter("endDate", end.toString())
        .addQueryParameter("metrics", METRICS.joinToString(","))
        .build()
    val req = Request.Builder().url(url).header("Authorization", "Bearer $token").build()
    // use closes the response on every path, including the throws below.
    ytClient.newCall(req).execute().use { resp ->
        val body = resp.body?.string().orEmpty()
        if (!resp.isSuccessful) {
            // Reads Google's error.message when the body is that JSON shape; a non-JSON or blank
            // message falls back to "Fehlercode" plus the HTTP code.
            val msg = runCatching { JSONObject(body).getJSONObject("error").optString("message") }
                .getOrDefault("")
                .ifBlank { "Fehlercode ${resp.code}" }
            // 401 gets its own exception type so load can tell an expired token apart from other
            // errors and reset the connection.
            if (resp.code == 401) throw YtAuthException("Der Zugang ist abgelaufen. Bitte neu verbinden.")
            throw Exception("YouTube meldet: $msg")
        }
        val json = JSONObject(body)
        val headers = json.optJSONArray("columnHeaders")
        val rows = json.optJSONArray("rows")
        val values = linkedMapOf<String, Double>()
        // If either array is missing or there are no rows, values stays empty and the card shows
        // the no-data text instead of metric lines.
        val hasRows = headers != null && rows != null && rows.length() > 0
        if (hasRows) {
            val row = rows!!.getJSONArray(0)
            for (i in 0 until headers!!.length()) {
                // Column i of the row pairs with header i; optDouble yields NaN for missing or
                // non-numeric cells, which nf and dur treat as absent.
                values[headers.getJSONObject(i).getString("name")] = row.optDouble(i)
            }
        }
        return YtStats(start.toString(), end.toString(), values, hasRows, LocalTime.now().format(DateTimeFormatter.ofPattern("HH:mm")))
    }
}

/**
 * Returns null for null or NaN so the caller drops that line; otherwise German grouping with at
 * most one decimal, e.g. 1234.56 becomes "1.234,6".
 */
private fun nf(v: Double?): String? {
    if (v == null || v.isNaN()) return null
    return NumberFormat.getNumberInstance(Locale.GERMANY).apply { maximumFractionDigits = 1 }.format(v)
}

// averageViewDuration kommt in Sekunden; für die Anzeige als Minuten und Sekunden.
private fun dur(v: Double?): String? {
    if (v == null || v.isNaN()) return null
    // Truncates to whole seconds and does not roll minutes into hours: 125.7 gives "2:05 min",
    // 3725 gives "62:05 min".
    val total = v.toInt()
    return "${total / 60}:${(total % 60).toString().padStart(2, '0')} min"
}

/**
 * Turns a chip label into a day count: "90 Tage" gives 90; a label without a leading number gives
 * 28.
 */
private fun daysOf(label: String): Int = label.substringBefore(" ").toIntOrNull() ?: 28

@Composable
fun YouTubeStatsCard() {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()

    // A null token means not connected; it picks the branch the card renders and whether
    // YouTubeDetails is composed.
    var token by remember { mutableStateOf<String?>(null) }
    var stats by remember { mutableStateOf<YtStats?>(null) }
    // Holds the chip label, not a number; every use converts it with daysOf.
    var days by remember { mutableStateOf("28 Tage") }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }

    // Shows the error text and resets the connection when the fetch reports an expired token.
    fun load(t: String, d: Int) {
        busy = true; error = null
        scope.launch {
            // runCatching inside the IO block turns network and parsing exceptions into a Result
            // instead of failing the coroutine.
            val result = withContext(Dispatchers.IO) { runCatching { fetchYtStats(t, d) } }
            busy = false
            // An answer for a range that is no longer selected is dropped.
            result.onSuccess { if (d == daysOf(days)) stats = it }
                .onFailure {
                    if (it is YtAuthException) { token = null; stats = null }
                    error = it.message ?: "Der Abruf hat nicht geklappt."
                }
        }
    }

    // Ergebnis des Google-Anmelde-Fensters.
    val authLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.StartIntentSenderForResult(),
    ) { res ->
        busy = false
        val data = res.data
        // A cancelled consent screen or missing intent data ends here with an error text.
        if (res.resultCode == Activity.RESULT_OK && data != null) {
            runCatching {
                // Reading the result from the intent can throw; runCatching turns that into the
                // error text.
                Identity.getAuthorizationClient(context).getAuthorizationResultFromIntent(data)
            }.onSuccess { result ->
                val t = result.accessToken
                if (t != null) { token = t; load(t, daysOf(days)) }
                else error = "Google hat keinen Zugang geliefert."
            }.onFailure { error = "Anmeldung nicht möglich: ${it.message}" }
        } else {
            error = "Die Anmeldung wurde abgebrochen."
        }
    }

    fun connect() {
        busy = true; error = null
        val request = AuthorizationRequest.builder()
            .setRequestedScopes(listOf(Scope(YT_SCOPE)))
            .build()
        Identity.getAuthorizationClient(context).authorize(request)
            .addOnSuccessListener { result ->
                val pi = result.pendingIntent
                // A resolution means the user must still grant access; busy then stays true until
                // the launcher callback clears it.
                if (result.hasResolution() && pi != null) {
                    // Zugang erst freigeben, dann kommen wir über den Launcher zurück.
                    authLauncher.launch(IntentSenderRequest.Builder(pi.intentSender).build())
                } else {
                    // Access was already granted, so the token arrives directly without the
                    // consent screen.
                    busy = false
                    val t = result.accessToken
                    if (t != null) { token = t; load(t, daysOf(days)) }
                    else error = "Google hat keinen Zugang geliefert."
                }
            }
            .addOnFailureListener { busy = false; error = "Anmeldung nicht möglich: ${it.message}" }
    }

    Card {
        Label("Mein YouTube-Kanal")
        Text(
            "Hier siehst du die Statistik deines eigenen Kanals, direkt von YouTube. Du meldest dich " +
                "dafür mit deinem Google-Konto an und erlaubst nur das Lesen der Statistik (keine " +
                "Einnahmen). Es werden keine fremden Kanäle angezeigt. Die Zahlen bleiben nur auf " +
                "deinem Handy und nur solange diese Seite offen ist, es wird nichts gespeichert und " +
                "nichts an uns gesendet.",
            color = secondaryText, fontSize = 13.sp,
        )

        val t = token
        if (t == null) {
            // While busy, taps are ignored so a second authorization cannot start.
            PrimaryButton(if (busy) "Bitte warten …" else "Mit Google verbinden") { if (!busy) connect() }
        } else {
            ChipRow(listOf("7 Tage", "28 Tage", "90 Tage"), days) { d ->
                days = d; token?.let { load(it, daysOf(d)) }
            }
            val s = stats
            // The loading text appears only before the first result; during a reload the previous
            // numbers stay visible.
            if (busy && s == null) {
                Text("Lade Statistik …", color = secondaryText, fontSize = 13.sp)
            }
            if (s != null) {
                if (!s.hasRows) {
                    Text("Für diesen Zeitraum liefert YouTube keine Daten.", color = secondaryText, fontSize = 13.sp)
                } else {
                    val v = s.values
                    listOf(
                        nf(v["views"])?.let { "Aufrufe: $it" },
                        nf(v["estimatedMinutesWatched"]?.let { it / 60.0 })?.let { "Wiedergabezeit: $it Stunden" },
                        dur(v["averageViewDuration"])?.let { "Durchschnittliche Wiedergabedauer: $it" },
                        nf(v["subscribersGained"])?.let { "Abonnenten hinzugekommen: $it" },
                        nf(v["subscribersLost"])?.let { "Abonnenten verloren: $it" },
                        nf(v["likes"])?.let { "Likes: $it" },
                        nf(v["comments"])?.let { "Kommentare: $it" },
                    ).filterNotNull().forEach { Text(it, color = warmWhite, fontSize = 15.sp) }
                }
                Text(
                    "Quelle: YouTube-Analytics-API, eigener Kanal, ${formatDate(s.startDate)} bis " +
                        "${formatDate(s.endDate)}, abgerufen um ${s.fetchedAt} Uhr. YouTube-Daten können " +
                        "einige Tage verzögert sein.",
                    color = secondaryText, fontSize = 12.sp,
                )
            }
            // Clears only in-memory state; the Google grant itself stays, as the text below
            // explains.
            SecondaryButton("Verbindung trennen") { token = null; stats = null; error = null }
            Text(
                "Den Zugriff entziehst du dauerhaft unter myaccount.google.com/permissions in deinem " +
                    "Google-Konto.",
                color = secondaryText, fontSize = 12.sp,
            )
        }

        // The error is shown in both branches, so failures from connect and from load appear the
        // same way.
        error?.let { Text(it, color = errorColor, fontSize = 13.sp) }
    }

    // Weitere Details, solange ein Zugang besteht; läuft er ab, wird die Verbindung zurückgesetzt.
    token?.let { t ->
        YouTubeDetails(t, daysOf(days)) { token = null; stats = null; error = "Der Zugang ist abgelaufen. Bitte neu verbinden." }
    }
}
