/*
 * Saves a SyncState as one JSON file in filesDir and loads it back. read rebuilds the state,
 * starting empty when the file is missing or cannot be parsed. write turns every collection into
 * JSON and passes the text to writeFileSafely. change runs read, the caller's block and write in a
 * row. All three hold FieldNotesData.lock, and JVM monitors are reentrant, so change can call read
 * and write itself while other holders of the lock cannot slip in between.
 */
package de.lanveria.fieldnotes

import java.io.File
import org.json.JSONArray
import org.json.JSONObject

/**
 * Lokaler Sync-Zustand des Geräts, als JSON-Datei im App-Verzeichnis gespeichert.
 */
class SyncStateStore(filesDir: File) {
    private val file = File(filesDir, "fieldnotes_sync_state.json")

    /**
     * Each call builds a new SyncState, so changes to the result are only saved when it is passed
     * to write.
     */
    fun read(): SyncState = synchronized(FieldNotesData.lock) {
        var s = SyncState()
        if (file.exists()) {
            try {
                val j = JSONObject(file.readText())
                s.account = j.optString("account")
                s.otherAccount = j.optBoolean("otherAccount", false)
                j.optJSONArray("base")?.each {
                    s.base[it.optString("key")] =
                            fields(it.optJSONObject("f"))
                }
                j.optJSONArray("conflicts")?.each { c ->
                    val fa = c.optJSONArray("fields")
                    s.conflicts[c.optString("key")] = SyncConflict(
                        key = c.optString("key"),
                        title = c.optString("title"),
                        local = fields(c.optJSONObject("local")),
                        remote = fields(c.optJSONObject("remote")),
                        fields = if (fa == null) emptyList() else List(fa.length()) { fa.getString(it) }
                    )
                }
                j.optJSONArray("choices")?.each {
                    s.choices[it.optString("key")] = SyncChoice(
                        it.optString("side"),
                        fields(it.optJSONObject("remote"))
                    )
                }
                j.optJSONArray("webDeleted")?.each {
                    s.webDeleted[it.optString("key")] = it.optString("title")
                }
                j.optJSONArray("offers")?.each {
                    s.offers[it.optString("key")] = it.optString("title")
                }
                j.optJSONArray("declined")?.each {
                    s.declined[it.optString("key")] = it.optString("title")
                }
                // Strings are added into the sets that s already holds rather than replacing them.
                j.optJSONArray("kept").strings(s.kept)
                j.optJSONArray("restore").strings(s.restore)
                j.optJSONArray("approved").strings(s.approved)
            } catch (e: Exception) {
                // Lokale Zustandsdatei ist defekt: leer beginnen.
                s = SyncState()
            }
        }
        s
    }

    fun write(s: SyncState): Unit = synchronized(FieldNotesData.lock) {
        val j = JSONObject()
            .put("account", s.account)
            .put("otherAccount", s.otherAccount)
            .put("base", s.base.entries.list { JSONObject().put("key", it.key).put("f", it.value.json()) })
            .put(
                "conflicts",
                s.conflicts.values.list { c ->
                    JSONObject().put("key", c.key).put("title", c.title).put("local", c.local.json())
                        .put("remote", c.remote.json()).put("fields", c.fields.list { it })
                }
            )
            .put(
                "choices",
                s.choices.entries.list {
                    JSONObject().put("key", it.key).put("side", it.value.side)
                        .put("remote", it.value.remote.json())
                }
            )
            .put("webDeleted", s.webDeleted.entries.list { JSONObject().put("key", it.key).put("title", it.value) })
            .put("offers", s.offers.entries.list { JSONObject().put("key", it.key).put("title", it.value) })
            .put("declined", s.declined.entries.list { JSONObject().put("key", it.key).put("title", it.value) })
            .put("kept", s.kept.list { it })
            .put("restore", s.restore.list { it })
            .put("approved", s.approved.list { it })
        writeFileSafely(file, j.toString())
    }

    /**
     * If block throws, write is skipped and the file keeps its previous content.
     */
    fun change(block: (SyncState) -> Unit): Unit = synchronized(FieldNotesData.lock) {
        val s = read()
        block(s)
        write(s)
    }

    private inline fun JSONArray.each(action: (JSONObject) -> Unit) {
        // Entries that are not objects are skipped instead of making the whole read fail.
        for (i in 0 until length()) optJSONObject(i)?.let(action)
    }

    /**
     * The nullable receiver accepts optJSONArray results directly, and a missing array leaves the
     * set unchanged.
     */
    private fun JSONArray?.strings(into: MutableSet<String>) {
        if (this == null) return
        for (i in 0 until length()) into.add(getString(i))
    }

    /**
     * Rebuilds a field map from an object holding a pairs array of n/v objects, keeping stored
     * order through LinkedHashMap. A null object or missing pairs gives an empty map, and a
     * repeated n keeps the last value: pairs a=1 then a=2 yields {a=2}.
     */
    private fun fields(o: JSONObject?): Map<String, String> {
        val out = LinkedHashMap<String, String>()
        o?.optJSONArray("pairs")?.each { out[it.optString("n")] = it.optString("v") }
        return out
    }

    private fun Map<String, String>.json(): JSONObject =
        JSONObject().put("pairs", entries.list { JSONObject().put("n", it.key).put("v", it.value) })

    /**
     * Each element is mapped to one JSON value in iteration order, and the identity lambdas used
     * for string sets store the strings as they are.
     */
    private fun <T> Iterable<T>.list(each: (T) -> Any?): JSONArray =
        JSONArray().also { a -> forEach { a.put(each(it)) } }
}
