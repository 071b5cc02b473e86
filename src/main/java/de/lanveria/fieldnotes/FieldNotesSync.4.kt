package de.lanveria.fieldnotes

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.text.SimpleDateFormat
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Date
import java.util.Locale
import kotlin.math.abs

class FieldNotesSync {

    companion object {
        // Felder, die nur der Server pflegt und die beim Senden entfernt werden.
        private val serverOnly = listOf("protection", "challenge", "ai")
        private val catalogKeys = setOf(
            "eisvogel", "graureiher", "stockente", "buntspecht", "rotkehlchen", "rotfuchs", "reh",
            "wildschwein", "eichhoernchen", "igel", "mosaikjungfer", "tagpfauenauge", "erdhummel",
        )
        private val aliases = mapOf(
            "fuchs" to "rotfuchs",
            "hummel" to "erdhummel",
            "europaeischer igel" to "igel",
        )
    }

    /** Liest „lat,lon" aus dem Ort-Feld; beide null, wenn eines fehlt. */
    private fun point(loc: String?): Pair<Double?, Double?> {
        val parts = (loc ?: "").split(",")
        val lat = parts.getOrNull(0)?.toDoubleOrNull()
        val lon = parts.getOrNull(1)?.toDoubleOrNull()
        // A single number such as "52.5" gives no position.
        return if (lat != null && lon != null) lat to lon else null to null
    }

    private fun spotWith(s: Spot, f: Map<String, String>): Spot {
        // Unverändertes Ort-Feld behält die genauen Koordinaten.
        val (lat, lon) = if (f["loc"] == location(s.lat, s.lon)) s.lat to s.lon else point(f["loc"])
        return s.copy(
            name = (f["name"] ?: "").ifBlank { s.name },
            notes = f["notes"] ?: "",
            updatedAt = System.currentTimeMillis(),
            lat = lat,
            lon = lon,
            place = f["place"] ?: "",
        )
    }

    private fun sightingWith(g: Sighting, f: Map<String, String>): Sighting {
        val (lat, lon) = if (f["loc"] == location(g.lat, g.lon)) g.lat to g.lon else point(f["loc"])
        return g.copy(
            species = f["species"] ?: "",
            date = f["date"] ?: "",
            time = f["time"] ?: "",
            count = f["count"]?.toIntOrNull() ?: 1,
            behavior = f["behavior"] ?: "",
            spotId = (f["spotId"] ?: "").ifBlank { null },
            notes = f["notes"] ?: "",
            updatedAt = System.currentTimeMillis(),
            lat = lat,
            lon = lon,
        )
    }

    private fun spotOwned(s: Spot): Map<String, Any?> = mapOf(
        "name" to s.name,
        "latitude" to s.lat,
        "longitude" to s.lon,
        "notes" to s.notes,
    )

    private fun spotPayload(s: Spot, base: JSONObject?): JSONObject {
        // Rebuilding from the serialized base gives a separate object, so fields the app does not
        // know are kept and the base itself is not changed.
        val obj = JSONObject(base?.toString() ?: "{}")
        obj.put("name", s.name)
        obj.put("latitude", s.lat)
        obj.put("longitude", s.lon)
        obj.put("notes", s.notes)
        // Defaults are written only when absent, so values already set on the server are kept.
        if (!obj.has("status")) obj.put("status", "PLANNED")
        if (!obj.has("motifs")) obj.put("motifs", JSONArray().put("WILDLIFE"))
        if (!obj.has("mainMotif")) obj.put("mainMotif", "WILDLIFE")
        if (!obj.has("assets")) obj.put("assets", JSONArray())
        return obj
    }

    private fun sightingOwned(g: Sighting): Map<String, Any?> = mapOf(
        "speciesKey" to speciesKeyFor(g.species),
        "speciesLabel" to g.species.trim(),
        "observedAt" to observedAt(g.date, g.time),
        "timeKnown" to g.time.isNotBlank(),
        "count" to g.count,
        "behavior" to g.behavior,
        "latitude" to g.lat,
        "longitude" to g.lon,
        "spotId" to g.spotId,
        "notes" to g.notes,
    )

    private fun sightingPayload(g: Sighting, owned: Map<String, Any?>, base: JSONObject?): JSONObject {
        val obj = JSONObject(base?.toString() ?: "{}")
        // Server-only fields are dropped before the owned values are written, so they are never
        // sent back.
        for (key in serverOnly) obj.remove(key)
        for ((key, value) in owned) {
            // Leere Werte und eine leere spotId werden entfernt statt gesendet.
            if (value == null || (value is String && key == "spotId" && value.isBlank())) {
                obj.remove(key)
            } else {
                obj.put(key, value)
            }
        }
        obj.put("schema", 1)
        if (!obj.has("sourceApp")) obj.put("sourceApp", "fieldnotes")
        // createdAt is set only on the first upload and keeps its value on later edits.
        if (!obj.has("createdAt")) obj.put("createdAt", g.updatedAt)
        obj.put("updatedAt", g.updatedAt)
        return obj
    }

    /** Vergleicht Werte tolerant: JSON-null wie null, Zahlen mit kleiner Toleranz, "" wie null. */
    private fun sameValue(a: Any?, b: Any?): Boolean {
        val x = if (a == null || a == JSONObject.NULL) null else a
        val y = if (b == null || b == JSONObject.NULL) null else b
        if (x != null && y != null) {
            // Numbers compare within 1e-9, so 1 and 1.0, or a latitude that went through a double
            // round trip, count as equal.
            if (x is Number && y is Number) return abs(x.toDouble() - y.toDouble()) < 1e-09
            return x.toString() == y.toString()
        }
        // An empty string and a missing value count as equal, in either order.
        return x == y || (x == "" && y == null) || (x == null && y == "")
    }

    internal fun speciesKeyFor(name: String): String {
        // Umlauts are folded to match catalog keys, e.g. "Eichhörnchen" becomes "eichhoernchen".
        var key = name.trim().lowercase(Locale.GERMANY)
            .replace("\u00e4", "ae")
            .replace("\u00f6", "oe")
            .replace("\u00fc", "ue")
            .replace("\u00df", "ss")
        key = aliases[key] ?: key
        if (key in catalogKeys) return key
        // The custom key uses the unfolded name, so "Mäusebussard" becomes "custom:mäusebussard".
        return "custom:" + name.trim().lowercase(Locale.GERMANY)
    }

    /** Datum und Uhrzeit als ISO-Zeitpunkt; ohne Uhrzeit gilt Mittag, bei Fehlern bleibt das Datum. */
    private fun observedAt(date: String, time: String): String = try {
        LocalDateTime.of(
            LocalDate.parse(date),
            if (time.isNotBlank()) LocalTime.parse(time.trim().padStart(5, '0')) else LocalTime.NOON,
        ).atZone(ZoneId.systemDefault()).format(DateTimeFormatter.ISO_OFFSET_DATE_TIME)
    } catch (e: Exception) {
        // If parsing fails, the raw date is returned, so observedAt is not always an ISO
        // timestamp.
        date
    }

    /** Einmalige Sicherung der lokalen Dateien vor dem ersten Abgleich. */
    private fun backupOnce(ctx: Context) {
        if (prefs(ctx).getBoolean("sync_backup_done", false)) return
        val dir = File(ctx.filesDir, "backup_vor_abgleich")
        dir.mkdirs()
        for (name in listOf("fieldnotes_spots.json", "fieldnotes_sightings.json")) {
            val f = File(ctx.filesDir, name)
            if (f.exists()) f.copyTo(File(dir, name), overwrite = true)
        }
        // The flag is set only after all copies succeed, so a failed copy is retried next time.
        prefs(ctx).edit().putBoolean("sync_backup_done", true).apply()
    }

    /** Sichert die lokalen Dateien vor dem Abholen in einen Ordner mit Zeitstempel. */
    private fun backupLocal(ctx: Context) {
        val dir = File(ctx.filesDir, "backup_vor_abholen")
        // This stamp sorts by time as text, so sorting by name puts the newest first. Milliseconds
        // keep two backups made in the same second apart.
        val stamp = SimpleDateFormat("yyyyMMdd-HHmmss-SSS", Locale.US).format(Date())
        val target = File(dir, stamp)
        target.mkdirs()
        for (name in listOf("fieldnotes_spots.json", "fieldnotes_sightings.json")) {
            val f = File(ctx.filesDir, name)
            if (f.exists()) f.copyTo(File(target, name), overwrite = true)
        }
        // Nur die letzten fünf behalten.
        dir.listFiles()?.sortedByDescending { it.name }?.drop(5)?.forEach { it.deleteRecursively() }
    }

    private class Counters {
        var sent = 0; var raised = 0; var updated = 0; var conflicts = 0; var removed = 0; var failed = 0
        var newSpots = 0; var newSightings = 0; var placeOnly = 0; var unprotected = 0; var waiting = 0
        var noCoords = 0; var invalid = 0; var protectedByText = 0; var blocked = 0
        var revived = 0; var firstError: String? = null
    }

    private class RemoteRow(val version: Int, val payload: JSONObject, val deleted: Boolean)
}
