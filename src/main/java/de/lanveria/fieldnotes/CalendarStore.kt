package de.lanveria.fieldnotes

import android.content.Context
import java.io.File
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/** Reine Kalenderplanungen in eigener Datei. */
class CalendarStore(context: Context) {
    private val file = File(context.applicationContext.filesDir, "fieldnotes_calendar.json")

    /**
     * Any read or parse failure, including a corrupt file or an entry without "id", yields an
     * empty list instead of an exception. With strict, as put and delete read, the failure is
     * thrown, so no write replaces a file that could not be read.
     */
    fun plans(strict: Boolean = false): List<CalendarPlan> = runCatching {
        if (!file.exists()) return@runCatching emptyList()
        val arr = JSONArray(file.readText())
        (0 until arr.length()).map { i ->
            val o = arr.getJSONObject(i)
            // Migration: altes Format {date, kind} -> dates-Map
            val dates = o.optJSONObject("dates")?.let { d ->
                calendarPhases.mapNotNull { (key, _) ->
                    d.optString(key).takeIf { it.isNotBlank() }?.let { key to it }
                }.toMap()
            } ?: run {
                // Old entries stored the phase label as "kind", so "Dreh" maps to key "dreh".
                // Unknown labels fall back to "sonstiges".
                val oldKind = o.optString("kind")
                val key = calendarPhases.firstOrNull { it.second == oldKind }?.first ?: "sonstiges"
                val date = o.optString("date").takeIf { it.isNotBlank() }
                if (date == null) emptyMap() else mapOf(key to date)
            }
            CalendarPlan(
                id = o.getString("id"),
                title = o.optString("title"),
                dates = dates,
                projectId = o.optString("projectId").takeIf { it.isNotBlank() },
                note = o.optString("note"),
                done = o.optBoolean("done"),
                updatedAt = o.optLong("updatedAt"),
            )
        }
    }.getOrElse { if (strict) throw it else emptyList() }

    /**
     * updatedAt stays 0 until the plan is saved through put.
     */
    fun newPlan() = CalendarPlan(UUID.randomUUID().toString(), "", emptyMap(), null, "", false, 0L)

    fun put(e: CalendarPlan) {
        // Replaces any plan with the same id, appends it at the end and stamps updatedAt.
        val all = plans(strict = true).filterNot { it.id == e.id } + e.copy(updatedAt = System.currentTimeMillis())
        write(all)
    }

    fun delete(id: String) {
        write(plans(strict = true).filterNot { it.id == id })
    }

    private fun write(all: List<CalendarPlan>) {
        val arr = JSONArray()
        all.forEach { item ->
            arr.put(
                JSONObject().apply {
                    put("id", item.id); put("title", item.title)
                    // A null projectId is stored as "" and read back as null.
                    put("projectId", item.projectId ?: ""); put("note", item.note)
                    put("done", item.done); put("updatedAt", item.updatedAt)
                    put("dates", JSONObject().apply { item.dates.forEach { (k, v) -> put(k, v) } })
                },
            )
        }
        // The file is written under a temporary name and then renamed, so the target is replaced
        // in one step rather than rewritten in place.
        val tmp = File(file.parentFile, "${file.name}.tmp")
        tmp.writeText(arr.toString())
        tmp.renameTo(file)
    }
}
