/*
 * Keeps a list of per-video analytics entries as one JSON array in a file in the app's files
 * directory. Reads with all parse every object and sort by date string, newest first. Changes with
 * put or delete first do a strict full read, change the list in memory, then rewrite the whole
 * array through a temporary file. Missing, JSON-null or non-numeric metrics become null on read
 * and are left out on write.
 */
package de.lanveria.fieldnotes

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.util.UUID

class AnalyticsStore(context: Context) {
    private val file = File(context.applicationContext.filesDir, "fieldnotes_analytics.json")

    /**
     * optDouble yields NaN for a value it cannot read as a number, so a value like "abc" also maps
     * to null.
     */
    private fun num(o: JSONObject, k: String): Double? =
        if (o.has(k) && !o.isNull(k)) o.optDouble(k).takeIf { !it.isNaN() } else null

    /**
     * Any read or parse failure returns an empty list; with strict, as put and delete read, it is
     * thrown, so no write replaces a file that could not be read. Results are sorted newest first
     * by comparing YYYY-MM-DD strings.
     */
    fun all(strict: Boolean = false): List<AnalyticsEntry> = runCatching {
        // A missing file counts as an empty list even in strict mode, so the first put can still
        // write.
        if (!file.exists()) return emptyList()
        val a = JSONArray(file.readText())
        (0 until a.length()).map { i ->
            val o = a.getJSONObject(i)
            // getString throws when "id" is missing, which fails the whole read, not just that
            // entry.
            AnalyticsEntry(
                id = o.getString("id"),
                projectId = o.optString("projectId").takeIf { it.isNotBlank() },
                videoTitle = o.optString("videoTitle"), date = o.optString("date"),
                views = num(o, "views"), impressions = num(o, "impressions"),
                ctr = num(o, "ctr"), retention = num(o, "retention"),
                watchHours = num(o, "watchHours"),
                subsGained = num(o, "subsGained"), subsLost = num(o, "subsLost"),
                source = o.optString("source"), updatedAt = o.optLong("updatedAt")
            )
        }.sortedByDescending { it.date }
    }.getOrElse { if (strict) throw it else emptyList() }

    /**
     * updatedAt stays 0 until put stamps the save time.
     */
    fun newEntry() = AnalyticsEntry(
        id = UUID.randomUUID().toString(), projectId = null,
        videoTitle = "", date = todayIso(),
        views = null, impressions = null, ctr = null, retention = null,
        watchHours = null, subsGained = null, subsLost = null,
        source = "YouTube Studio", updatedAt = 0
    )

    /**
     * Dropping any entry with the same id first makes put both insert and update; list order does
     * not matter because reads sort by date.
     */
    fun put(e: AnalyticsEntry) { write(all(strict = true).filterNot { it.id == e.id } + e.copy(updatedAt = System.currentTimeMillis())) }
    fun delete(id: String) { write(all(strict = true).filterNot { it.id == id }) }

    private fun write(list: List<AnalyticsEntry>) {
        val a = JSONArray()
        list.forEach {
            a.put(JSONObject().apply {
                put("id", it.id); put("projectId", it.projectId ?: "")
                put("videoTitle", it.videoTitle); put("date", it.date)
                it.views?.let { v -> put("views", v) }
                it.impressions?.let { v -> put("impressions", v) }
                it.ctr?.let { v -> put("ctr", v) }
                it.retention?.let { v -> put("retention", v) }
                it.watchHours?.let { v -> put("watchHours", v) }
                it.subsGained?.let { v -> put("subsGained", v) }
                it.subsLost?.let { v -> put("subsLost", v) }
                put("source", it.source); put("updatedAt", it.updatedAt)
            })
        }
        // Writing to fieldnotes_analytics.json.tmp and renaming it over the target keeps a
        // half-written array out of the real file.
        val tmp = File(file.parentFile, "${file.name}.tmp"); tmp.writeText(a.toString()); tmp.renameTo(file)
    }
}
