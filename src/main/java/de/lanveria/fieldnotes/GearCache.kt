/*
 * Keeps a local copy of gear entries and a set of owned gear ids as two JSON files in the app's
 * files directory. write replaces the whole cache, while addOwn reads the current set, adds one id
 * and rewrites it.
 */
package de.lanveria.fieldnotes

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import java.io.File

class GearCache(context: Context) {
    private val file = File(context.applicationContext.filesDir, "fieldnotes_gear_cache.json")
    private val ownFile = File(context.applicationContext.filesDir, "fieldnotes_gear_own.json")

    fun read(): List<GearItem> = try {
        // Any failure, such as a missing file or a single malformed element, yields an empty list.
        // Absent fields become empty strings, version 0 and payload "{}".
        val array = JSONArray(file.readText())
        (0 until array.length()).map(array::getJSONObject).map { json ->
            GearItem(
                json.optString("type"),
                json.optString("id"),
                json.optString("name"),
                json.optString("detail"),
                json.optInt("version"),
                json.optString("payload", "{}"),
            )
        }
    } catch (e: Exception) {
        emptyList()
    }

    fun ownIds(): Set<String> = try {
        val array = JSONArray(ownFile.readText())
        (0 until array.length()).map(array::getString).toSet()
    } catch (e: Exception) {
        emptySet()
    }

    fun addOwn(id: String) {
        val array = JSONArray()
        (ownIds() + id).forEach(array::put)
        // The data is written to a .tmp sibling and then renamed over the target, so the real file
        // is replaced in one step.
        File(ownFile.parentFile, "${ownFile.name}.tmp").run {
            writeText(array.toString())
            renameTo(ownFile)
        }
    }

    fun write(items: List<GearItem>) {
        val array = JSONArray()
        items.forEach { item ->
            array.put(
                JSONObject()
                    .put("type", item.type)
                    .put("id", item.id)
                    .put("name", item.name)
                    .put("detail", item.detail)
                    .put("version", item.version)
                    .put("payload", item.payload),
            )
        }
        File(file.parentFile, "${file.name}.tmp").run {
            writeText(array.toString())
            renameTo(file)
        }
    }
}
