package de.lanveria.fieldnotes

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import java.util.Locale

// This file shows part 3 of 4 of the FieldNotesSync object. This part holds the push
// helpers for remote records, the protection-level logic, and the builders that turn
// local and remote records into field maps.
// Used here, declared in other parts:
//   private fun saveStatus(context: Context, text: String)
//   private fun sameValue(...)
//   private class Counters
object FieldNotesSync {

    // ── Konfliktabschlüsse ────────────────────────────────────────────
    private fun finish(ctx: Context, ok: Boolean, text: String, raised: Int = 0): SyncReport {
        saveStatus(ctx, text)
        return SyncReport(ok, text, raised)
    }

    @Throws(UnauthorizedException::class)
    private fun push(
        repo: AccountRepository,
        type: String,
        id: String,
        remote: Map<String, RemoteRow>,
        c: Counters,
        owned: Map<String, Any?>,
        restore: Boolean = false,
        build: (JSONObject?) -> JSONObject
    ): Boolean {
        val current = remote["$type:$id"]
        // Gelöschte Einträge nie still zurückholen
        if (current?.deleted == true && !restore) return false
        // Bei einem lebenden Eintrag nur schreiben, wenn sich ein eigenes Feld
        // vom Stand in der Cloud unterscheidet.
        if (current != null && !current.deleted) {
            // With no owned fields there is nothing to compare, so a live record counts as already
            // in sync.
            if (owned.isEmpty()) return true
            val alreadyShared = owned.all { (field, value) ->
                sameValue(current.payload.opt(field), value)
            }
            if (alreadyShared) return true
        }
        return try {
            // Version 0 is used when no remote row exists. A deleted row being restored keeps its
            // version.
            repo.putRecord(type, id, current?.version ?: 0, build(current?.payload))
            c.sent++
            true
        } catch (e: UnauthorizedException) {
            // Rethrown before the general catch so the caller sees it, with no counter touched.
            throw e
        } catch (error: AccountServiceException) {
            // A 409 is counted as a conflict, not a failure, and does not set `firstError`.
            if (error.statusCode == 409) {
                c.conflicts++      // jemand war schneller
            } else {
                c.failed++
                if (c.firstError == null) c.firstError = error.message
            }
            false
        }
    }

    /** Ein Eintrag aus der Cloud. */
    private class RemoteRow(val version: Int, val payload: JSONObject, val deleted: Boolean)

    /**
     * ID des States einer Stelle: die Stellen-ID, deren Zeichen an Position 14
     * durch "8" ersetzt ist.
     */
    internal fun protectionId(spotId: String): String =
        spotId.substring(0, 14) + "8" + spotId.substring(15)

    /** Alle States einer Stelle. */
    private fun protectionRows(
        remote: Map<String, RemoteRow>, spotId: String
    ): List<Pair<String, RemoteRow>> = remote
        .filterKeys { it.startsWith("spot_protection:") }
        .map { it.key.substringAfter(':') to it.value }
        .filter { (key, row) ->
            (row.payload.optString("spotId").ifBlank { key }) == spotId
        }

    /**
     * A breeding site, a missing level or an unknown level name all map to LOCKED, so unreadable
     * data never lowers protection.
     */
    private fun levelOf(p: JSONObject): ProtectionLevel = when {
        p.optBoolean("breedingSite") -> ProtectionLevel.LOCKED
        else -> ProtectionLevel.entries.firstOrNull { it.name == p.optString("level") }
            ?: ProtectionLevel.LOCKED
    }

    /**
     * Spiegelt das Schutzniveau einer Stelle auf ihren State; das strengere
     * Niveau gewinnt.
     */
    @Throws(UnauthorizedException::class)
    private fun pushProtection(
        repo: AccountRepository, spot: Spot, remote: Map<String, RemoteRow>,
        refresh: () -> Unit, c: Counters, restore: Boolean = false
    ): Boolean {
        // `protectionId` needs `spot.id` to be at least 15 characters long, or `substring` throws.
        val state = protectionId(spot.id)
        // At most two writes. The first 409 triggers one reread, and the second attempt reports
        // its own outcome.
        repeat(2) {   // ein 409 → einmal neu lesen, das zweite meldet sich
            val current = remote["spot_protection:$state"]
            // Returning true here counts a deleted state of a deleted spot as settled, not as a
            // failure.
            if (current?.deleted == true && !restore
                && remote["spot:${spot.id}"]?.deleted == true
            ) return true   // Geist-State zur Leiche: wird nicht still belebt
            // Brutplatz hat immer Vorrang.
            val rows = protectionRows(remote, spot.id).map { it.second }
            val breeding = spot.breedingSite || rows.any { it.payload.optBoolean("breedingSite") }
            // strenger gewinnt: das schärfste Niveau setzt sich durch, egal
            // woher es kommt
            val protected = rows.fold(
                if (breeding) ProtectionLevel.LOCKED else spot.level
            ) { acc, row ->
                levelOf(row.payload).let { if (it.rank > acc.rank) it else acc }
            }
            // Schon überall erfüllt (breedingSite-Wahrheit UND Stadtangabe)?
            if (current != null && !current.deleted
                && levelOf(current.payload).rank >= protected.rank
                && (current.payload.optBoolean("breedingSite") || !breeding)
                && current.payload.optString("place") == spot.place
            ) return true
            // Den vorhandenen State erweitern, nicht ersetzen.
            val base = current?.payload ?: rows.firstOrNull()?.payload
            // Copies the base through its JSON text, so edits never touch the cached remote
            // payload.
            val payload = JSONObject(base?.toString() ?: "{}")
            payload.put("spotId", spot.id)
            payload.put("level", protected.name)
            payload.put("breedingSite", breeding)
            payload.put("place", spot.place)
            // "auto" only when the result is NORMAL, there is no breeding site, and the base was
            // not already set by "user". Once "user", it stays "user".
            payload.put("setBy", if (protected == ProtectionLevel.NORMAL
                && base?.optString("setBy") != "user" && !breeding) "auto" else "user")
            // Existing reasons are kept as they are, even when a breeding site is now known.
            if (!payload.has("reasons")) payload.put("reasons", JSONArray().apply {
                if (breeding) put("brutplatz")
            })
            payload.put("updatedAt", spot.updatedAt)
            try {
                repo.putRecord("spot_protection", state, current?.version ?: 0, payload)
                return true
            } catch (e: UnauthorizedException) {
                throw e
            } catch (error: AccountServiceException) {
                // Only a 409 on the first pass is retried. Any other error, or a second 409,
                // records the first error message and gives up.
                if (error.statusCode != 409 || it != 0) {
                    if (c.firstError == null) c.firstError = error.message
                    return false
                }
                // The next pass reads `remote` again, so the retry only sees a newer version if
                // `refresh` updates this same map.
                refresh()
            }
        }
        return false
    }

    // ── Vergleichen ───────────────────────────────────────────────────

    /**
     * Koordinaten als "lat,lon" mit sieben Nachkommastellen; leer, wenn eine
     * fehlt oder nicht endlich ist.
     */
    private fun location(lat: Double?, lon: Double?): String {
        if (lat == null || lon == null || !lat.isFinite() || !lon.isFinite()) return ""
        // `Locale.US` forces a decimal point. For example, 52.5 and 13.4 give
        // "52.5000000,13.4000000" on both sides.
        return String.format(Locale.US, "%.7f,%.7f", lat, lon)
    }

    private fun number(p: JSONObject, name: String): Double? {
        val o = p.opt(name) ?: return null
        // Parsing the text also accepts numbers stored as strings. Non-finite results count as
        // absent.
        val d = o.toString().toDoubleOrNull()   // kein NaN/Infinity durch opt()
        return if (d == null || !d.isFinite()) null else d
    }

    /** Die Feldmatrix einer Stelle — dieselben Schlüssel wie auf der Gegenseite. */
    private fun localFields(spot: Spot): Map<String, String> = linkedMapOf(
        "name" to spot.name.trim(),
        "notes" to spot.notes.trim(),
        "loc" to location(spot.lat, spot.lon),
        "place" to spot.place.trim()
    )

    /** Die Feldmatrix einer Beobachtung — dieselben Schlüssel wie auf der Gegenseite. */
    private fun localFields(sighting: Sighting): Map<String, String> {
        // Die Uhrzeit auf fünf Zeichen auffüllen (8:05 → 08:05), damit sie zur
        // Form aus der Cloud passt.
        val time = sighting.time.trim()
        // Only short times are padded. A time already five or more characters long stays as it is.
        return linkedMapOf(
            "species" to sighting.species.trim(),
            "date" to sighting.date,
            "time" to (if (time.isBlank()) "" else time.padStart(5, '0')),
            "count" to sighting.count.toString(),
            "behavior" to sighting.behavior,
            "spotId" to (sighting.spotId ?: ""),
            "notes" to sighting.notes.trim(),
            "loc" to location(sighting.lat, sighting.lon)
        )
    }

    /**
     * A missing or JSON-null field gives "", never the text "null".
     */
    private fun text(p: JSONObject, name: String): String =
        if (!p.has(name) || p.isNull(name)) "" else p.optString(name).trim()

    /**
     * Die Feldmatrix der Cloud-Fassung, auf dieselben Formen gebracht wie das
     * Lokale.
     */
    private fun remoteFields(
        type: String, id: String, row: RemoteRow,
        remote: Map<String, RemoteRow>
    ): Map<String, String> {
        val p = row.payload
        if (type == "spot") {
            val state = protectionRows(remote, id)
            // bevorzugt der State mit der abgeleiteten ID, sonst der erste der Stelle
            val payload = state.firstOrNull { it.first == protectionId(id) }?.second
                ?: state.firstOrNull()?.second
            return linkedMapOf(
                "name" to text(p, "name"),
                "notes" to text(p, "notes"),
                "loc" to location(number(p, "latitude"), number(p, "longitude")),
                // Der Ort kommt aus dem State, ersatzweise aus der Adresse.
                "place" to ((payload?.payload?.let { text(it, "place") } ?: "")
                    .let { if (it.isBlank()) text(p, "address") else it })
            )
        }
        val occurred = text(p, "observedAt")
        // Keeps the yyyy-MM-dd prefix; anything else yields an empty date.
        val date = if (occurred.matches(Regex("""^\d{4}-\d{2}-\d{2}.*"""))) occurred.substring(0, 10) else ""
        // A missing `timeKnown` counts as true. The time is taken as characters 11 to 15, e.g.
        // "…T08:05:00" gives "08:05".
        val time = if (p.optBoolean("timeKnown", true) && occurred.length >= 16 && occurred[10] == 'T')
            occurred.substring(11, 16) else ""
        // count numerisch vergleichen, mindestens 1
        val count = (number(p, "count")?.toInt() ?: 1).coerceAtLeast(1).toString()
        return linkedMapOf(
            "species" to text(p, "speciesLabel"),
            "date" to date,
            "time" to time,
            "count" to count,
            "behavior" to text(p, "behavior"),
            "spotId" to text(p, "spotId"),
            "notes" to text(p, "notes"),
            "loc" to location(number(p, "latitude"), number(p, "longitude"))
        )
    }

}
