/*
 * Keeps sightings as one JSON array in a file under the app's files directory, read whole and
 * rewritten whole on every change. all parses and sorts the entries. put and delete read with
 * strict = true, so a damaged file throws instead of being overwritten by a shortened list, and
 * then write the result back. Changes and readable hold FieldNotesData.lock, so each
 * read-modify-write is not interleaved with other code holding that lock.
 */
package de.lanveria.fieldnotes

import android.content.Context
import java.io.File
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/** Speichert Sichtungen in einer eigenen JSON-Datei. */
class SightingStore(context: Context) {
    private val appContext = context.applicationContext
    private val file = File(context.applicationContext.filesDir, "fieldnotes_sightings.json")

    /**
     * A missing or unparsable file, or any entry without "id", yields an empty list rather than an
     * exception. With strict, as put and delete read, a file that exists but could not be read
     * throws instead, so no write replaces it.
     */
    fun all(strict: Boolean = false): List<Sighting> {
        // Entries are sorted newest first by comparing date and time as plain strings, then
        // updatedAt. On an equal date, an entry with time "07:30" comes before one with an empty
        // time, since the empty string sorts lowest. A missing count reads as 1, and a blank
        // spotId or markId becomes null.
        return try {
            val arr = JSONArray(file.readText())
            (0 until arr.length()).map { i ->
                val o = arr.getJSONObject(i)
                Sighting(
                    id = o.getString("id"),
                    species = o.optString("species"),
                    date = o.optString("date"),
                    time = o.optString("time"),
                    count = o.optInt("count", 1),
                    behavior = o.optString("behavior"),
                    spotId = o.optString("spotId").ifBlank { null },
                    markId = o.optString("markId").ifBlank { null },
                    notes = o.optString("notes"),
                    updatedAt = o.optLong("updatedAt"),
                    lat = if (o.has("lat") && !o.isNull("lat")) o.optDouble("lat") else null,
                    lon = if (o.has("lon") && !o.isNull("lon")) o.optDouble("lon") else null,
                )
            }.sortedWith(
                compareByDescending<Sighting> { it.date }.thenByDescending { it.time }.thenByDescending { it.updatedAt }
            )
        } catch (e: Exception) {
            if (strict && file.exists()) throw e
            emptyList()
        }
    }

    /**
     * Only builds the object. Nothing is stored until it is passed to put, which also replaces the
     * updatedAt set here.
     */
    fun newSighting() = Sighting(
        id = UUID.randomUUID().toString(),
        species = "",
        date = todayIso(),
        time = "",
        count = 1,
        behavior = "",
        spotId = null,
        markId = null,
        notes = "",
        updatedAt = System.currentTimeMillis()
    )

    fun put(s: Sighting) {
        synchronized(FieldNotesData.lock) {
            // Dropping any entry with the same id before appending makes put both an insert and a
            // replace, and leaves no duplicates of that id. The stored updatedAt is the time of
            // this write, not the caller's value.
            write(all(strict = true).filter { it.id != s.id } + s.copy(updatedAt = System.currentTimeMillis()))
        }
    }

    fun delete(id: String) {
        synchronized(FieldNotesData.lock) {
            write(all(strict = true).filter { it.id != id })
            // Runs only after write has returned, so a failed read or write records no deletion.
            // The key is the id prefixed with "sighting:".
            FieldNotesSync.markDeleted(appContext, "sighting:$id")
        }
    }

    /** true, wenn die Datei derzeit parsebar ist (oder nicht existiert). */
    fun readable(): Boolean = synchronized(FieldNotesData.lock) {
        if (!file.exists()) return true
        try {
            val arr = JSONArray(file.readText())
            // Applies the same checks that can fail in all: each element must be an object with an
            // id. True here means the content just read would not make all(strict = true) throw.
            for (i in 0 until arr.length()) arr.getJSONObject(i).getString("id")
            true
        } catch (_: Throwable) {
            false
        }
    }

    private fun write(list: List<Sighting>) {
        val arr = JSONArray()
        list.forEach { s ->
            arr.put(JSONObject().apply {
                put("id", s.id)
                put("species", s.species)
                put("date", s.date)
                put("time", s.time)
                put("count", s.count)
                put("behavior", s.behavior)
                // Null is stored as an empty string, which all turns back into null. A lat or lon
                // without its partner is not written, so both read back as null.
                put("spotId", s.spotId ?: "")
                put("markId", s.markId ?: "")
                put("notes", s.notes)
                put("updatedAt", s.updatedAt)
                // Koordinaten nur, wenn beide gesetzt sind.
                if (s.lat != null && s.lon != null) { put("lat", s.lat); put("lon", s.lon) }
            })
        }
        writeFileSafely(file, arr.toString())
    }
}

/** Liste häufiger heimischer Arten. */
val commonSpecies = listOf(
    // Singvögel und Spechte
    "Amsel", "Blaumeise", "Kohlmeise", "Rotkehlchen", "Buchfink", "Haussperling", "Feldsperling",
    "Star", "Elster", "Rabenkrähe", "Eichelhäher", "Buntspecht", "Grünspecht", "Schwarzspecht",
    // Greifvögel
    "Mäusebussard", "Turmfalke", "Sperber", "Rotmilan", "Seeadler",
    // Sonstige heimische Vögel
    "Weißstorch", "Kranich", "Graugans", "Stockente", "Höckerschwan", "Haubentaucher", "Blässhuhn",
    "Graureiher", "Kormoran", "Eisvogel", "Uhu", "Waldkauz", "Schleiereule", "Mauersegler",
    "Rauchschwalbe", "Mehlschwalbe",
    // Kleinvögel / Garten
    "Zilpzalp", "Mönchsgrasmücke", "Zaunkönig", "Kleiber", "Gartenbaumläufer",
    // Säugetiere
    "Reh", "Rothirsch", "Wildschwein", "Feldhase", "Eichhörnchen", "Fuchs", "Dachs", "Biber",
    "Fischotter", "Igel",
    // Reptilien / Amphibien
    "Zauneidechse", "Ringelnatter", "Erdkröte", "Grasfrosch",
    // Insekten
    "Schwalbenschwanz", "Tagpfauenauge", "Admiral", "Hummel", "Hirschkäfer",
)

val sightingBehaviors = listOf(
    "Rufen / Singen", "Futtersuche", "Füttern", "Balz", "Brüten / Nest", "Flug", "Rast", "Jagd", "Sonstiges",
)
