/*
 * Stores Spot records as one JSON array file in app storage, rewritten whole on each change. put
 * and delete hold FieldNotesData.lock and reread strictly, so a damaged file makes them throw
 * rather than be overwritten; save fills in ids and times and hands the result to put.
 */
package de.lanveria.fieldnotes

import android.content.Context
import java.io.File
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

class SpotStore(context: Context) {
    private val appContext = context.applicationContext
    private val file = File(context.applicationContext.filesDir, "fieldnotes_spots.json")

    /**
     * True when no file exists yet or when it parses as an array whose every entry is an object
     * with an id.
     */
    fun readable(): Boolean = synchronized(FieldNotesData.lock) { !file.exists() || runCatching {
        val array = JSONArray(file.readText()); for (i in 0 until array.length()) array.getJSONObject(i).getString("id")
    }.isSuccess }

    fun readAll(strict: Boolean = false): List<Spot> {
        if (!file.exists()) return emptyList()
        // Any parse error discards every entry, not just the bad one; with strict, as put and
        // delete read, it is thrown, so no write replaces the file. The result is sorted newest
        // update first.
        return try {
            val array = JSONArray(file.readText())
            buildList {
                for (i in 0 until array.length()) {
                    val o = array.getJSONObject(i)
                    // Missing text reads as empty, and a missing number or flag reads as 0 or
                    // false.
                    add(Spot(
                        id = o.getString("id"),
                        name = o.optString("name"),
                        notes = o.optString("notes"),
                        level = ProtectionLevel.fromKey(o.optString("level")),
                        breedingSite = o.optBoolean("breedingSite"),
                        createdAt = o.optLong("createdAt"),
                        updatedAt = o.optLong("updatedAt"),
                        lat = if (o.has("lat") && !o.isNull("lat")) o.getDouble("lat") else null,
                        lon = if (o.has("lon") && !o.isNull("lon")) o.getDouble("lon") else null,
                        place = o.optString("place")
                    ))
                }
            }.sortedByDescending { it.updatedAt }
        } catch (e: Exception) { if (strict) throw e else emptyList() }
    }

    /**
     * Passing existing keeps its id and createdAt; otherwise a random UUID is used and createdAt
     * equals updatedAt. Name and notes are trimmed.
     */
    fun save(existing: Spot?, name: String, notes: String, level: ProtectionLevel, breedingSite: Boolean, lat: Double? = null, lon: Double? = null, place: String = ""): Spot {
        val now = System.currentTimeMillis()
        val spot = Spot(existing?.id ?: UUID.randomUUID().toString(), name.trim(), notes.trim(), level, breedingSite, existing?.createdAt ?: now, now, lat, lon, place)
        put(spot)
        return spot
    }

    fun put(spot: Spot) {
        // Drops any entry with the same id and appends the spot; order on disk doesn't matter
        // since readAll sorts.
        synchronized(FieldNotesData.lock) { write((readAll(strict = true).filterNot { it.id == spot.id } + spot)) }
    }

    fun delete(id: String) {
        synchronized(FieldNotesData.lock) {
            write(readAll(strict = true).filterNot { it.id == id })
            // Runs only after the rewrite, so a failed strict read marks nothing deleted.
            FieldNotesSync.markDeleted(appContext, "spot:$id", "spot_protection:$id")
        }
    }

    private fun write(spots: List<Spot>) {
        val array = JSONArray()
        spots.forEach { s ->
            array.put(JSONObject().apply {
                put("id", s.id); put("name", s.name); put("notes", s.notes); put("level", s.level.name)
                put("breedingSite", s.breedingSite); put("createdAt", s.createdAt); put("updatedAt", s.updatedAt)
                // Coordinates are stored only as a pair; a spot with just one of them reads back
                // with both null.
                if (s.lat != null && s.lon != null) { put("lat", s.lat); put("lon", s.lon) }
                put("place", s.place)
            })
        }
        writeFileSafely(file, array.toString())
    }
}
