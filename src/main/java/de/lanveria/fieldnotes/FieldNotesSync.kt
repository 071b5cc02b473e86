package de.lanveria.fieldnotes

import android.content.Context
import android.content.SharedPreferences
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONArray
import org.json.JSONObject

/**
 * Sync with the account: sync settings kept in shared preferences, the shared
 * [SyncState] with its conflicts and decisions, the stored deletion markers and
 * the sync run.
 */
object FieldNotesSync {
    private const val PREFS = "fieldnotes_settings"
    private const val KEY_MODE = "sync_mode"
    private const val KEY_CONSENT = "sync_consent"
    private const val KEY_STATUS = "sync_status"
    private const val KEY_BACKUP = "sync_backup_done"
    private const val CONSENT = "2"
    private val running = AtomicBoolean(false)
    private val again = AtomicBoolean(false)

    private val serverOnly = listOf("protection", "challenge", "ai")

    // Word stems that mark a breeding or nest spot.
    private val nestWords = listOf(
        "nest", "brut", "horst", "höhle", "hoehle", "gelege", "jungvögel", "jungvoegel"
    )

    // Record types handled by the sync.
    private val syncTypes = listOf("spot", "spot_protection", "sighting")
    private val uuid = Regex(
        "^[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}$"
    )

    // Known species keys, and alternative names mapped to them.
    private val catalogKeys = setOf("eisvogel", "graureiher", "stockente", "buntspecht",
        "rotkehlchen", "rotfuchs", "reh", "wildschwein", "eichhoernchen", "igel",
        "mosaikjungfer", "tagpfauenauge", "erdhummel")
    private val aliases = mapOf(
        "fuchs" to "rotfuchs", "hummel" to "erdhummel", "europaeischer igel" to "igel"
    )

    private fun prefs(context: Context): SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun mode(context: Context): String? = prefs(context).getString(KEY_MODE, null)
    /**
     * Only the exact current consent value counts; an absent or different value means no consent.
     */
    private fun consented(context: Context): Boolean =
        prefs(context).getString(KEY_CONSENT, null) == CONSENT
    fun enabled(context: Context): Boolean =
        mode(context) == "on" && consented(context)

    /** No mode chosen yet, or sync is ON but this device has not confirmed consent. */
    fun needsConsent(context: Context): Boolean =
        mode(context) == null || (mode(context) == "on" && !consented(context))

    /** Stores the chosen mode and records the consent along with it. */
    fun setMode(context: Context, on: Boolean) {
        // Consent is stored with both choices, so a device that chose off is not asked again.
        prefs(context).edit()
            .putString(KEY_MODE, if (on) "on" else "off")
            .putString(KEY_CONSENT, CONSENT)
            .apply()
    }
    /**
     * A missing status reads as an empty string.
     */
    fun lastStatus(context: Context): String = prefs(context).getString(KEY_STATUS, "") ?: ""
    private fun saveStatus(context: Context, text: String) {
        prefs(context).edit().putString(KEY_STATUS, text).apply()
    }

    // ---- public read and change API ----------------------------------------

    fun state(context: Context): SyncState =
        SyncStateStore(context.applicationContext.filesDir).read()

    private fun change(context: Context, block: (SyncState) -> Unit) {
        SyncStateStore(context.applicationContext.filesDir).change(block)
    }

    /** Resolves a held conflict by storing the chosen side together with the remote data. */
    fun choose(context: Context, key: String, side: String) {
        change(context) { s ->
            val conflict = s.conflicts.remove(key) ?: return@change
            s.choices[key] = SyncChoice(side, conflict.remote)
        }
    }

    /**
     * Deletes the record on this device after a local backup and drops the key from
     * the web deletions and the base of the shared state.
     */
    fun deleteLocally(context: Context, key: String) {
        // Without a colon, indexOf gives -1 and the whole key becomes the id.
        val colon = key.indexOf(':')
        val id = key.substring(colon + 1)
        synchronized(FieldNotesData.lock) {
            // The backup is taken under the data lock before the record is removed.
            backupLocal(context.applicationContext)
            if (key.startsWith("spot:")) SpotStore(context).delete(id)
            else SightingStore(context).delete(id)
        }
        // The shared state is changed only after the local record is gone.
        change(context) { s ->
            s.webDeleted.remove(key)
            s.base.remove(key)
        }
    }

    /** "This belongs to the account": marks the key for restoring. */
    fun restoreInAccount(context: Context, key: String) {
        change(context) { s ->
            s.webDeleted.remove(key)
            // The key leaves "kept" so it is not both kept and restored.
            s.kept.remove(key)
            s.restore.add(key)
        }
    }

    /** "Keep only here": ignores the deletion as a decision and keeps it on the phone. */
    fun keepOnPhone(context: Context, key: String) {
        change(context) { s ->
            s.webDeleted.remove(key)
            s.kept.add(key)
        }
    }

    /** locally approves / declines account contributions (transparency consent). */
    fun decideOffers(context: Context, ids: Collection<String>, accept: Boolean) {
        change(context) { s ->
            for (id in ids) {
                // The contribution text comes from the open offers, else from an earlier decline,
                // else it is empty, so a decline keeps its text.
                val contribution = s.offers.remove(id) ?: s.declined.remove(id) ?: ""
                if (accept) { s.declined.remove(id); s.approved.add(id) }
                else s.declined[id] = contribution
            }
        }
    }

    /**
     * Account switch: forgets the deletion markers and the shared state.
     */
    fun adoptAccount(context: Context) {
        // Same lock as markDeleted, so a marker written during the switch cannot survive the
        // reset.
        synchronized(FieldNotesData.lock) {
            File(context.applicationContext.filesDir, "fieldnotes_sync_deleted.json").delete()
            SyncStateStore(context.applicationContext.filesDir).write(SyncState())
        }
    }

    // ---- Deletion markers --------------------------------------------------

    /**
     * Durably adds the given keys to the stored deletion markers.
     */
    fun markDeleted(context: Context, vararg keys: String) {
        synchronized(FieldNotesData.lock) {
            val file = File(context.applicationContext.filesDir, "fieldnotes_sync_deleted.json")
            // The union with the stored set drops duplicate keys.
            writeDeleted(file, readDeleted(file) + keys)
        }
    }

    /**
     * A missing or unreadable file counts as no markers, so the next write holds only the new
     * keys.
     */
    private fun readDeleted(file: File): Set<String> = try {
        val arr = JSONArray(file.readText())
        (0 until arr.length()).map { arr.getString(it) }.toSet()
    } catch (e: Exception) {
        emptySet()
    }

    private fun writeDeleted(file: File, keys: Set<String>) {
        val arr = JSONArray()
        keys.forEach { arr.put(it) }
        writeFileSafely(file, arr.toString())
    }

    // ---- Public entry point ------------------------------------------------

    /**
     * Entry point. A call that arrives while a run is already going returns null and
     * makes the running call do one more round.
     */
    fun run(context: Context): SyncReport? {
        val appCtx = context.applicationContext
        // Only one call runs at a time; a call that loses the compare-and-set only raises the flag
        // and returns null.
        if (!running.compareAndSet(false, true)) {
            again.set(true)
            return null
        }
        return try {
            var report = runOnce(appCtx)
            // getAndSet clears the flag as it is read, so any number of calls made during one
            // round cause just one more round.
            while (again.getAndSet(false)) {
                report = runOnce(appCtx)
            }
            report
        } finally {
            running.set(false)
        }
    }

    private class RemoteRow(val version: Int, val payload: JSONObject, val deleted: Boolean)

    private fun index(rows: List<JSONObject>): Map<String, RemoteRow> {
        val byKey = mutableMapOf<String, RemoteRow>()
        for (row in rows) {
            val recordType = row.optString("record_type")
            if (recordType !in syncTypes) continue
            // Rows without a usable id are skipped.
            val id = row.optString("record_id").takeIf { it.isNotBlank() } ?: continue
            // A row counts as deleted if deleted_at is present and not null, or if the deleted
            // flag is true.
            val deleted = (row.has("deleted_at") && !row.isNull("deleted_at")) || row.optBoolean("deleted", false)
            // Keys have the form "type:id", e.g. "spot:42"; a later row with the same key replaces
            // an earlier one.
            byKey["$recordType:$id"] = RemoteRow(
                row.optInt("version", 0),
                row.optJSONObject("payload") ?: JSONObject(),
                deleted
            )
        }
        return byKey
    }

}
