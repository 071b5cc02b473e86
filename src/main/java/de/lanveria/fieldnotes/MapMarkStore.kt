package de.lanveria.fieldnotes

import android.content.Context

import java.io.File
import java.util.UUID

import org.json.JSONArray
import org.json.JSONObject

// Local persistence for map marks: a single JSON array file in the app's private files directory, rewritten
// whole (via a temp file) on every change.
class MapMarkStore(context: Context) {
    private val file = File(context.applicationContext.filesDir, "fieldnotes_map_marks.json")

    fun all(strict: Boolean = false): List<MapMark> {
        // A missing file on first use, bad JSON, or a mark without id, lat or lon gives an empty
        // list instead of an error. With strict, as put and delete read, a file that exists but
        // could not be read throws instead, so no write replaces it.
        return try {
            val arr = JSONArray(file.readText())
            (0 until arr.length()).map { arr.getJSONObject(it) }.map {
                // name, cat and updatedAt may be absent, but id, lat and lon must be present.
                MapMark(it.getString("id"), it.optString("name"), it.optString("cat"), it.getDouble("lat"), it.getDouble("lon"), it.optLong("updatedAt"))
            }
        } catch (e: Exception) {
            if (strict && file.exists()) throw e
            emptyList()
        }
    }

    fun newId(): String = UUID.randomUUID().toString()

    // Insert-or-update by id: re-adding the same marker (e.g. after an edit) replaces rather than duplicating.
    fun put(m: MapMark) {
        val rest = all(strict = true).filter { it.id != m.id }
        // updatedAt is always set here, so the caller's value is ignored, and the changed mark
        // moves to the end.
        write(rest + m.copy(updatedAt = System.currentTimeMillis()))
    }

    fun delete(id: String) {
        write(all(strict = true).filter { it.id != id })
    }

    private fun write(list: List<MapMark>) {
        val arr = JSONArray()
        for (m in list) arr.put(JSONObject().apply {
            put("id", m.id); put("name", m.name); put("cat", m.cat); put("lat", m.lat); put("lon", m.lon); put("updatedAt", m.updatedAt)
        })
        // Writing a temp file and then renaming it leaves the old file whole until the new content
        // is fully written.
        val tmp = File(file.parentFile, file.name + ".tmp")
        tmp.writeText(arr.toString())
        tmp.renameTo(file)
    }
}
