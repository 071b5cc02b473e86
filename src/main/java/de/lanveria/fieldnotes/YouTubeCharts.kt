/*
 * Builds a statistics view of a YouTube channel from the YouTube Analytics API and shows it as
 * Compose cards. YouTubeDetails starts five report requests in parallel, one per section, through
 * fetchYtReport. It stores each result or error message in a keyed map of YtSection values.
 * SectionCard chooses between a loading, error, empty or content state for each section, and
 * BarRow or DailyChart draw the rows. A second effect loads video titles through oEmbed once the
 * top-videos rows arrive, and merges them into a separate map that the list reads on its next
 * recomposition.
 */
package de.lanveria.fieldnotes

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Request
import org.json.JSONObject
import java.text.NumberFormat
import java.time.LocalDate
import java.util.Locale

// Die Zugriffsquellen-Typen der API werden auf verständliche deutsche Namen abgebildet.
private val trafficNames = mapOf(
    "ADVERTISING" to "Werbung",
    "ANNOTATION" to "Hinweise im Video",
    "CAMPAIGN_CARD" to "Kampagnenkarten",
    "END_SCREEN" to "Endbildschirme",
    "EXT_URL" to "Externe Webseiten",
    "HASHTAGS" to "Hashtags",
    "NOTIFICATION" to "Benachrichtigungen",
    "NO_LINK_EMBEDDED" to "Eingebettet ohne Link",
    "NO_LINK_OTHER" to "Direkt oder unbekannt",
    "PLAYLIST" to "Playlists",
    "PROMOTED" to "Beworben",
    "RELATED_VIDEO" to "Empfohlene Videos",
    "SHORTS" to "Shorts-Feed",
    "SUBSCRIBER" to "Startseite und Abos",
    "YT_CHANNEL" to "Kanalseiten",
    "YT_OTHER_PAGE" to "Andere YouTube-Seiten",
    "YT_SEARCH" to "YouTube-Suche",
    "SOUND_PAGE" to "Soundseite",
    "VIDEO_REMIXES" to "Remixe",
    "LIVE_REDIRECT" to "Live-Weiterleitung",
)

/**
 * Blocking call, so it must run off the main thread; callers use Dispatchers.IO. Returns the
 * report rows as lists of cells in the order the dimensions and metrics were requested.
 */
internal fun fetchYtReport(
    token: String,
    days: Int,
    dimensions: String?,
    metrics: String,
    sort: String?,
    maxResults: Int?,
): List<List<Any?>> {
    // The range ends yesterday and covers exactly days days inclusive: with days = 7 it runs from
    // yesterday minus 6 days to yesterday.
    val bis = LocalDate.now().minusDays(1) // der heutige Tag wird ausgelassen
    val von = bis.minusDays((days - 1).toLong())

    // A system property can replace the default host; the path /v2/reports is always appended.
    val url = (System.getProperty("fieldnotes.youtube.analytics.url", "https://youtubeanalytics.googleapis.com") + "/v2/reports").toHttpUrl().newBuilder()
        .addQueryParameter("ids", "channel==MINE")
        .addQueryParameter("startDate", von.toString())
        .addQueryParameter("endDate", bis.toString())
        .addQueryParameter("metrics", metrics)
    // Optional parameters are added only when given, so the server's own defaults apply otherwise.
    if (dimensions != null) url.addQueryParameter("dimensions", dimensions)
    if (sort != null) url.addQueryParameter("sort", sort)
    if (maxResults != null) url.addQueryParameter("maxResults", maxResults.toString())

    // The OAuth token is sent as a bearer token; this method never refreshes it.
    val request = Request.Builder()
        .url(url.build())
        .header("Authorization", "Bearer $token")
        .build()

    // use closes the response on every exit path, including the throws and early returns below.
    OkHttpHolder.client.newCall(request).execute().use { response ->
        val raw = response.body?.string().orEmpty()
        if (!response.isSuccessful) {
            // Takes the message from the API's error object; unparsable or missing JSON yields an
            // empty string, which becomes "Fehlercode" plus the HTTP status.
            val detail = runCatching {
                JSONObject(raw).getJSONObject("error").optString("message")
            }.getOrDefault("").ifBlank { "Fehlercode ${response.code}" }
            // A 401 gets its own exception type so the caller can ask for a new login instead of
            // showing the message in a section.
            if (response.code == 401) throw YtAuthException("Der Zugang ist abgelaufen. Bitte neu verbinden.")
            throw Exception(detail)
        }
        val json = JSONObject(raw)
        // A response without a rows array is treated as no data, not as an error.
        val rows = json.optJSONArray("rows") ?: return emptyList()
        // JSON nulls become Kotlin nulls; other cells keep the type JSONArray.get returns, so
        // callers read numbers through num and strings through casts.
        return (0 until rows.length()).map { i ->
            val row = rows.getJSONArray(i)
            (0 until row.length()).map { j -> if (row.isNull(j)) null else row.get(j) }
        }
    }
}

// Der Videotitel kommt über oEmbed direkt von YouTube.
internal fun fetchYtTitle(id: String): String? {
    // Needs no token. A non-success status or a blank title gives null, while network exceptions
    // reach the caller, which wraps the call in runCatching.
    val url = (System.getProperty("fieldnotes.youtube.oembed.url", "https://www.youtube.com") + "/oembed").toHttpUrl().newBuilder()
        .addQueryParameter("url", "https://www.youtube.com/watch?v=$id")
        .addQueryParameter("format", "json")
        .build()
    OkHttpHolder.client.newCall(Request.Builder().url(url).build()).execute().use { response ->
        if (!response.isSuccessful) return null
        return JSONObject(response.body?.string().orEmpty()).optString("title").ifBlank { null }
    }
}

/**
 * Anything that is not a Number, including null and strings, counts as 0.0, so a missing cell
 * never throws in the sums below.
 */
private fun num(v: Any?): Double = (v as? Number)?.toDouble() ?: 0.0

/**
 * German grouping and decimal comma: 1234.56 prints as "1.235" here and as "1.234,6" with nf1.
 */
private fun nf0(v: Double) = NumberFormat.getNumberInstance(Locale.GERMANY).apply { maximumFractionDigits = 0 }.format(v)
private fun nf1(v: Double) = NumberFormat.getNumberInstance(Locale.GERMANY).apply { maximumFractionDigits = 1 }.format(v)

/**
 * Uses the JDK's German country names, so "DE" becomes "Deutschland"; a blank name falls back to
 * the raw code.
 */
private fun countryName(code: String): String {
    val name = java.util.Locale("", code).getDisplayCountry(java.util.Locale.GERMANY)
    return name.ifBlank { code }
}

/**
 * Turns "age18-24" into "18–24 Jahre", and an open range such as "age65-" into "65+ Jahre".
 */
private fun ageName(raw: String): String {
    val r = raw.removePrefix("age")
    return if (r.endsWith("-")) r.removeSuffix("-") + "+ Jahre" else r.replace('-', '–') + " Jahre"
}

private fun genderName(raw: String): String = when (raw) {
    "female" -> "Weiblich"
    "male" -> "Männlich"
    "user_specified" -> "Keine Angabe"
    else -> raw
}

// Eine Balkenzeile: Beschriftung und Wert, darunter ein flacher Balken. Mit onClick
// wird die Zeile anklickbar.
@Composable
private fun BarRow(label: String, valueText: String, fraction: Float, onClick: (() -> Unit)? = null) {
    // Without onClick no clickable modifier is added, so rows without an action get no click
    // feedback.
    val clickable = if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier
    Column(clickable.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
            Text(label, color = warmWhite, fontSize = 14.sp, modifier = Modifier.weight(1f))
            Text(valueText, color = copperLight, fontSize = 14.sp)
        }
        Box(
            Modifier.fillMaxWidth().height(8.dp).clip(RoundedCornerShape(4.dp)).background(borderColor),
            contentAlignment = Alignment.TopStart,
        ) {
            // The fraction is clamped to 0.02..1, so a value of zero still shows a thin sliver,
            // and nothing overflows the track.
            Box(
                Modifier.fillMaxWidth(fraction.coerceIn(0.02f, 1f)).height(8.dp)
                    .clip(RoundedCornerShape(4.dp)).background(copper),
            )
        }
    }
}

/**
 * Order matters: a missing section means still loading, an error wins over any rows, and content
 * is only called with a non-empty list, which DailyChart and maxOf rely on.
 */
@Composable
private fun SectionCard(title: String, section: YtSection?, empty: String, content: @Composable (List<List<Any?>>) -> Unit) {
    Card {
        Label(title)
        when {
            section == null -> Text("Lade …", color = secondaryText, fontSize = 13.sp)
            section.error != null -> Text(
                "YouTube liefert das nicht: ${section.error}",
                color = errorColor, fontSize = 13.sp,
            )
            section.rows.isNullOrEmpty() -> Text(empty, color = secondaryText, fontSize = 13.sp)
            else -> content(section.rows ?: emptyList())
        }
    }
}

@Composable
private fun DailyChart(rows: List<List<Any?>>) {
    // Rows are sorted by the day string; dates written as year-month-day sort chronologically as
    // text.
    val sorted = rows.sortedBy { it[0] as? String ?: "" }
    val values = sorted.map { num(it[1]) }
    // Clamped to at least 1 so an all-zero range does not divide by zero in yPos.
    val max = (values.maxOrNull() ?: 0.0).coerceAtLeast(1.0)
    // maxByOrNull returns the first index on ties, so the earliest day with the top value counts
    // as best.
    val bestIndex = values.indices.maxByOrNull { values[it] } ?: 0

    // A single point is centred; otherwise the points span the full width, e.g. 5 values on a
    // width of 400 put index 2 at x = 200.
    fun xPos(w: Float, i: Int) = if (values.size <= 1) w / 2f else w * i / (values.size - 1)
    // Keeps a 5 % margin at top and bottom: with h = 100 the maximum sits at y = 5 and zero at y =
    // 95.
    fun yPos(h: Float, v: Double) = h - (h * 0.9f * (v / max).toFloat()) - h * 0.05f

    Canvas(Modifier.fillMaxWidth().height(130.dp)) {
        val w = size.width
        val h = size.height
        val n = values.size
        // Halbtransparente Fläche unter der Kurve, darüber die Linie durch die Datenpunkte.
        val line = Path()
        val fill = Path()
        values.forEachIndexed { i, v ->
            val x = xPos(w, i)
            val y = yPos(h, v)
            // The fill path starts on the baseline below the first point, so it can later be
            // closed along the bottom edge.
            if (i == 0) { line.moveTo(x, y); fill.moveTo(x, h); fill.lineTo(x, y) }
            else { line.lineTo(x, y); fill.lineTo(x, y) }
        }
        // Drops from the last point to the baseline and closes, which makes the area under the
        // curve.
        fill.lineTo(xPos(w, n - 1), h); fill.close()
        // Drawing order is fill, baseline, line and then the best-day dot, so the line and dot
        // stay on top.
        drawPath(fill, copper.copy(alpha = 0.22f))
        drawLine(borderColor, Offset(0f, h - 1f), Offset(w, h - 1f), strokeWidth = 2f)
        drawPath(line, copper, style = Stroke(width = 5f))
        if (n > 0) drawCircle(
            copperLight, radius = 9f,
            center = Offset(xPos(w, bestIndex), yPos(h, values[bestIndex])),
        )
    }
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
        // first and last are safe because SectionCard only passes non-empty rows.
        Text(formatDate(sorted.first()[0] as? String ?: ""), color = secondaryText, fontSize = 12.sp)
        Text(formatDate(sorted.last()[0] as? String ?: ""), color = secondaryText, fontSize = 12.sp)
    }
    Text(
        "Bester Tag: ${formatDate(sorted[bestIndex][0] as? String ?: "")} mit ${nf0(values[bestIndex])} Aufrufen. " +
            "Gesamt: ${nf0(values.sum())} Aufrufe.",
        color = warmWhite, fontSize = 14.sp,
    )
}

@Composable
internal fun YouTubeDetails(token: String, days: Int, onAuthError: () -> Unit) {
    // Both state maps are keyed on token and days, so changing either starts over with empty
    // sections and titles.
    var sections by remember(token, days) { mutableStateOf<Map<String, YtSection>>(emptyMap()) }
    var titles by remember(token, days) { mutableStateOf<Map<String, String>>(emptyMap()) }
    val uriHandler = LocalUriHandler.current

    // Die Titel der besten Videos werden einzeln und parallel nachgeladen.
    LaunchedEffect(sections["top"]?.rows) {
        // This effect restarts whenever the top rows change, cancelling title loads still running
        // for older rows.
        sections["top"]?.rows?.forEach { row ->
            val id = row[0] as? String ?: return@forEach
            // Each title loads in its own child coroutine; a failure or a missing title just
            // leaves the numbered fallback label.
            launch {
                val title = runCatching { withContext(Dispatchers.IO) { fetchYtTitle(id) } }.getOrNull()
                    ?: return@launch
                titles = titles + (id to title)
            }
        }
    }

    // Each Triple holds the section key, the dimensions, and the metrics paired with the sort
    // order; "-views" sorts descending.
    LaunchedEffect(token, days) {
        // Fünf Abrufe parallel. Schlägt einer fehl, zeigt nur dieser Abschnitt den Fehler.
        listOf(
            Triple("daily", "day", "views" to "day"),
            Triple("top", "video", "views,estimatedMinutesWatched,averageViewPercentage,subscribersGained" to "-views"),
            Triple("traffic", "insightTrafficSourceType", "views,estimatedMinutesWatched" to "-views"),
            Triple("country", "country", "views,estimatedMinutesWatched" to "-views"),
            Triple("demo", "ageGroup,gender", "viewerPercentage" to null),
        ).forEach { (key, dims, pair) ->
            launch {
                runCatching {
                    withContext(Dispatchers.IO) {
                        // Only the top-videos and country sections are limited to 10 rows.
                        if (key == "top" || key == "country") fetchYtReport(token, days, dims, pair.first, pair.second, 10)
                        else fetchYtReport(token, days, dims, pair.first, pair.second, null)
                    }
                }.onSuccess { rows ->
                    sections = sections + (key to YtSection(rows = rows))
                }.onFailure { err ->
                    if (err is YtAuthException) {
                        // An expired login hands over to onAuthError and leaves this section
                        // unset, so its card keeps showing the loading text.
                        onAuthError()
                        return@launch
                    }
                    // Each result is merged into a fresh map, so sections that finish in any order
                    // leave the others intact.
                    sections = sections + (key to YtSection(error = err.message ?: "unbekannt"))
                }
            }
        }
    }

    SectionCard("Verlauf pro Tag", sections["daily"], "Für diesen Zeitraum liefert YouTube keine Tageswerte.") { rows ->
        DailyChart(rows)
    }

    // Columns are video id, views, minutes watched, average view percentage and gained
    // subscribers; maxViews is clamped to at least 1.
    SectionCard("Beste Videos", sections["top"], "Keine Videodaten in diesem Zeitraum.") { rows ->
        val maxViews = rows.maxOf { num(it.getOrNull(1)) }.coerceAtLeast(1.0)
        rows.forEachIndexed { i, row ->
            val id = row[0] as? String ?: ""
            // The fallback number is the row's rank by views, counting from 1.
            val title = titles[id] ?: "Video ${i + 1} · öffnen"
            val views = "${nf0(num(row.getOrNull(1)))} Aufrufe"
            BarRow(
                label = title,
                valueText = views,
                fraction = (num(row.getOrNull(1)) / maxViews).toFloat(),
                onClick = {
                    // Fehler beim Öffnen werden ignoriert.
                    runCatching { uriHandler.openUri("https://www.youtube.com/watch?v=$id") }
                },
            )
            // Minutes become hours, e.g. 90 becomes "1,5 Std."; a missing or null percentage or
            // subscriber cell drops its part from the line.
            val meta = listOfNotNull(
                "${nf1(num(row.getOrNull(2)) / 60.0)} Std. Wiedergabe",
                row.getOrNull(3)?.let { "${nf1(num(it))} % angesehen" },
                row.getOrNull(4)?.let { "${nf0(num(it))} neue Abonnenten" },
            ).joinToString(" · ")
            Text(meta, color = secondaryText, fontSize = 12.sp)
        }
        Text(
            "Tippe auf eine Zeile, um das Video auf YouTube zu öffnen. " +
                "Die Titel holt die App einzeln bei YouTube. Wo YouTube keinen liefert, " +
                "zum Beispiel bei privaten Videos, steht nur eine Nummer (nach Aufrufen sortiert). " +
                "Neue Abonnenten zählen nur von der Videoseite aus.",
            color = secondaryText, fontSize = 12.sp,
        )
    }

    // Rows are traffic type and views; each bar shows its share of the listed total, e.g. 30 of
    // 120 views gives 25 %.
    SectionCard("Woher die Zuschauer kommen", sections["traffic"], "Keine Daten zu den Zugriffsquellen.") { rows ->
        val values = rows.map { num(it[1]) }
        val total = values.sum()
        rows.forEachIndexed { i, row ->
            val pct = if (total > 0) values[i] / total else 0.0
            BarRow(
                label = trafficNames[row[0] as? String] ?: (row[0] as? String ?: "Unbekannt"),
                valueText = "${nf1(pct * 100)} %",
                fraction = pct.toFloat(),
            )
            Text("${nf0(values[i])} Aufrufe", color = secondaryText, fontSize = 12.sp)
        }
        Text(
            "Gesamt ${nf0(total)} Aufrufe. YouTube liefert nur Werbung-, Hashtags- und empfohlene-Videos-Zahlen mit, nicht, wo sonst gesucht wurde. " +
                "Karten, Endbildschirme und Benachrichtigungen werden nur gezählt, wenn YouTube sie sicher zuordnen kann, " +
                "nicht wie in YouTube Studio automatisch dem entsprechenden Eintrag. " +
                "Zählt YouTube Aufrufe von mehreren Wegen gleichzeitig (zum Teil), dann doppelt.",
            color = secondaryText, fontSize = 12.sp,
        )
    }

    // The shares are taken only among the at most 10 countries returned, not among all views.
    SectionCard("Länder der Zuschauer", sections["country"], "Keine Länderdaten.") { rows ->
        val views = rows.map { num(it[1]) }
        val total = views.sum()
        rows.forEachIndexed { i, row ->
            val pct = if (total > 0) views[i] / total else 0.0
            BarRow(
                label = countryName(row[0] as? String ?: ""),
                valueText = "${nf1(pct * 100)} %",
                fraction = pct.toFloat(),
            )
            Text("${nf0(views[i])} Aufrufe", color = secondaryText, fontSize = 12.sp)
        }
    }

    // Rows are age group, gender and viewerPercentage, which is already a percent, so 12.5 is
    // shown as "12,5 %" with a bar filled to 0.125.
    SectionCard("Alter und Geschlecht", sections["demo"], "Für diesen Zeitraum liefert YouTube keine Altersdaten, zum Beispiel bei zu wenig Zuschauern.") { rows ->
        rows.forEach { row ->
            val pct = num(row[2])
            BarRow(
                label = "${ageName(row[0] as? String ?: "")} · ${genderName(row[1] as? String ?: "")}",
                valueText = "${nf1(pct)} %",
                fraction = (pct / 100.0).toFloat(),
            )
        }
        Text(
            "Der Anteil an den gemessenen Zuschauern. YouTube meldet ein Geschlecht nur bei einem " +
                "ausreichend großen Anteil für die einzelne Alters-Gruppe, darunter bleibt es offen.",
            color = secondaryText, fontSize = 12.sp,
        )
    }
}
