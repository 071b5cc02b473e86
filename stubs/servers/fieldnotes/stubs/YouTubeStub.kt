// Replacement for the YouTube Analytics reports and oEmbed (see StubServer.kt). It holds a small
// channel: daily views of a few videos and how each video's views split by traffic source,
// country and audience, and computes every report from them for the dates, dimensions, metrics,
// sort and maxResults asked. A request needs a bearer token, as the real API does.
package fieldnotes.stubs

import java.time.LocalDate
import kotlin.math.roundToLong
import org.json.JSONArray
import org.json.JSONObject

/**
 * Answers oEmbed title lookups and Analytics report requests from three fixed videos, whose daily
 * views are a base count varied by weekday. A report tallies those views per requested dimension,
 * splits them by fixed traffic-source and country shares, and derives each metric from the tally.
 * It then sorts the rows and cuts them to maxResults; age and gender rows are fixed percentages.
 */
object YouTubeStub {
    private class Video(val id: String, val title: String, val base: Int, val secondsWatched: Double, val lengthSeconds: Double)

    private val videos = listOf(
        Video("vid-eisvogel", "Eisvogel am Bach – 4K Naturdoku", 180, 210.0, 540.0),
        Video("vid-objektiv", "Objektiv-Test: 100-400 im Feld", 90, 300.0, 900.0),
        Video("vid-fototour", "Fototour im Morgennebel", 40, 150.0, 420.0),
    )
    private val traffic = mapOf("YT_SEARCH" to 0.45, "SUBSCRIBER" to 0.25, "RELATED_VIDEO" to 0.2, "EXT_URL" to 0.1)
    private val countries = mapOf("DE" to 0.7, "AT" to 0.15, "CH" to 0.1, "NL" to 0.05)
    private val audience = listOf(Triple("age25-34", "male", 38.0), Triple("age25-34", "female", 17.0),
        Triple("age35-44", "male", 24.0), Triple("age35-44", "female", 11.0), Triple("age45-54", "male", 10.0))

    /** Views of a video on a day: its base, varied by the weekday. */
    private fun views(v: Video, day: LocalDate): Long = (v.base * (1.0 + 0.15 * (day.dayOfWeek.value % 4))).roundToLong()

    private class Tally(var views: Long = 0, var seconds: Double = 0.0, var length: Double = 0.0)

    private fun metric(name: String, t: Tally): Any = when (name) {
        "views" -> t.views
        "estimatedMinutesWatched" -> (t.seconds / 60).roundToLong()
        "averageViewDuration" -> if (t.views == 0L) 0 else (t.seconds / t.views).roundToLong()
        "averageViewPercentage" -> if (t.length == 0.0) 0.0 else Math.round(t.seconds / t.length * 1000) / 10.0
        "subscribersGained" -> t.views / 40
        "subscribersLost" -> t.views / 400
        "likes" -> t.views / 12
        "comments" -> t.views / 90
        else -> throw IllegalArgumentException("Unbekannte Kennzahl: $name")
    }

    /**
     * Any non-blank bearer token opens the reports here, while the real API rejects invalid
     * tokens.
     */
    fun handle(r: Request): Response = when (r.path) {
        "/oembed" -> {
            val id = r.params["url"].orEmpty().substringAfter("v=", "")
            videos.find { it.id == id }?.let { Response(200, JSONObject().put("title", it.title).put("type", "video").toString()) }
                ?: Response(404, "Not Found", "text/plain")
        }
        "/v2/reports" -> if (r.auth?.removePrefix("Bearer ").isNullOrBlank()) fail(401, "Login Required") else report(r.params)
        else -> fail(404, "Not Found")
    }

    private fun fail(code: Int, message: String) =
        Response(code, JSONObject().put("error", JSONObject().put("code", code).put("message", message)).toString())

    private fun report(p: Map<String, String>): Response {
        val start = runCatching { LocalDate.parse(p["startDate"]) }.getOrNull() ?: return fail(400, "startDate fehlt")
        val end = runCatching { LocalDate.parse(p["endDate"]) }.getOrNull() ?: return fail(400, "endDate fehlt")
        val metrics = p["metrics"].orEmpty().split(',').filter { it.isNotBlank() }
        if (metrics.isEmpty()) return fail(400, "metrics fehlt")
        val dims = p["dimensions"].orEmpty().split(',').filter { it.isNotBlank() }
        val days = generateSequence(start) { it.plusDays(1) }.takeWhile { !it.isAfter(end) }.toList()
        // Each (dimension values, tally) from the daily views of every video.
        val groups = linkedMapOf<List<String>, Tally>()
        fun add(key: List<String>, v: Video, views: Double) {
            val t = groups.getOrPut(key) { Tally() }
            t.views += views.roundToLong(); t.seconds += views * v.secondsWatched; t.length += views * v.lengthSeconds
        }
        val rows: List<List<Any>> = if (dims == listOf("ageGroup", "gender")) {
            if (metrics != listOf("viewerPercentage")) return fail(400, "Nur viewerPercentage je Alter und Geschlecht.")
            // These shares are fixed. Unlike the real API, they ignore the date range and any
            // filters parameter.
            audience.map { (age, gender, pct) -> listOf(age, gender, pct) }
        } else {
            for (day in days) for (v in videos) {
                val n = views(v, day).toDouble()
                when (dims) {
                    emptyList<String>() -> add(emptyList(), v, n)
                    listOf("day") -> add(listOf(day.toString()), v, n)
                    listOf("video") -> add(listOf(v.id), v, n)
                    listOf("insightTrafficSourceType") -> traffic.forEach { (k, share) -> add(listOf(k), v, n * share) }
                    listOf("country") -> countries.forEach { (k, share) -> add(listOf(k), v, n * share) }
                    else -> return fail(400, "Unbekannte Dimension: ${dims.joinToString(",")}")
                }
            }
            runCatching { groups.map { (key, t) -> key + metrics.map { metric(it, t) } } }.getOrElse { return fail(400, it.message ?: "") }
        }
        val sort = p["sort"].orEmpty()
        val column = dims.size + metrics.indexOf(sort.removePrefix("-"))
        val sorted = when {
            sort.isBlank() -> rows
            sort.removePrefix("-") in dims -> rows.sortedBy { it[dims.indexOf(sort.removePrefix("-"))].toString() }
            column >= dims.size -> rows.sortedBy { (it[column] as Number).toDouble() }.let { if (sort.startsWith("-")) it.reversed() else it }
            else -> return fail(400, "Unbekannte Sortierung: $sort")
        }
        val limited = p["maxResults"]?.toIntOrNull()?.let { sorted.take(it) } ?: sorted
        val headers = JSONArray((dims + metrics).map { JSONObject().put("name", it) })
        val body = JSONObject().put("columnHeaders", headers)
        if (limited.isNotEmpty()) body.put("rows", JSONArray(limited.map { JSONArray(it) }))
        return Response(200, body.toString())
    }
}

/** The update check's version file: the first line names the newest version. */
object UpdateStub {
    var newestVersion = "1.3.0"
    fun handle(r: Request): Response = Response(200, "UNTAMED_APP_VERSION:$newestVersion\n", "text/plain; charset=utf-8")
}
