package de.lanveria.fieldnotes

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.util.UUID

/**
 * Alle Einträge, gemeinsam in einer einzigen Datei.
 *
 * Die Art des Eintrags steckt im Eintrag, nicht in der Datei.
 */
class RecordStore(context: Context) {

    private val file =
        File(context.applicationContext.filesDir, "fieldnotes_records.json")

    fun all(): List<Rec> {
        if (!file.exists()) return emptyList()
        // Any parse error, including an entry without "id", makes the whole read return an empty
        // list.
        return runCatching {
            val a = JSONArray(file.readText())
            (0 until a.length()).map { i ->
                val o = a.getJSONObject(i)
                val v = o.optJSONObject("values")
                Rec(
                    id = o.getString("id"),
                    kind = o.optString("kind"),
                    values = if (v == null) emptyMap() else buildMap {
                        for (k in v.keys()) put(k, v.optString(k))
                    },
                    projectId = o.optString("projectId").takeIf { it.isNotBlank() },
                    updatedAt = o.optLong("updatedAt"),
                )
            }.sortedByDescending { it.updatedAt }
        }.getOrDefault(emptyList())
    }

    /**
     * updatedAt stays 0 until put stamps it.
     */
    fun newRec(kind: String) =
        Rec(UUID.randomUUID().toString(), kind, emptyMap(), null, 0L)

    /**
     * Replaces any entry with the same id and stamps the current time, so the saved entry sorts
     * first in all().
     */
    fun put(r: Rec) = write(all().filterNot { it.id == r.id } + r.copy(updatedAt = System.currentTimeMillis()))

    fun delete(id: String) = write(all().filterNot { it.id == id })

    private fun write(list: List<Rec>) {
        val a = JSONArray()
        list.forEach { r ->
            a.put(JSONObject().apply {
                // A null projectId is written as "", which all() reads back as null because blank
                // values become null.
                put("id", r.id); put("kind", r.kind); put("projectId", r.projectId ?: "")
                put("updatedAt", r.updatedAt)
                put("values", JSONObject().apply {
                    r.values.forEach { (k, v) -> put(k, v) }
                })
            })
        }
        // Erst in eine temporäre Datei schreiben, dann umbenennen.
        val tmp = File(file.parentFile, file.name + ".tmp")
        tmp.writeText(a.toString())
        tmp.renameTo(file)
    }
}
