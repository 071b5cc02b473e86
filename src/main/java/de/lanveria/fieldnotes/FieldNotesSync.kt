/*
 * Reconciles the spots, their protection rows and the sightings stored on the phone with the
 * records of the signed-in account, and keeps the sync settings, a persisted three-way state and a
 * file of queued deletion markers. The public decision functions write user answers (conflict
 * sides, restores, keeps, offer answers) into that state, and the next run consumes them. A run
 * first sends queued deletions, then merges local spots against their last common base, imports
 * spots and sightings that exist only in the account, and raises local protection from the
 * account's protection rows. It then writes the collected state back in one change block and
 * builds a status text. Local store writes happen under FieldNotesData.lock after the record is
 * re-read, so an edit made during a run skips that record until the next run, and the
 * running/again flags keep concurrent run calls to one active loop.
 */
package de.lanveria.fieldnotes

import android.content.Context
import android.content.SharedPreferences
import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Date
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.abs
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
    /**
     * Value that setMode stores under KEY_CONSENT; consented compares it exactly, so any other
     * stored value, or none, counts as no consent.
     */
    private const val CONSENT = "2"
    /**
     * True while a run call is active; compareAndSet in run lets only one caller enter runOnce at
     * a time.
     */
    private val running = AtomicBoolean(false)
    /**
     * Raised by callers that found a run active; the active caller keeps looping while it can
     * clear this flag.
     */
    private val again = AtomicBoolean(false)

    /**
     * Payload keys that sightingPayload strips from the account copy before every sighting upload,
     * so the phone never sends them back.
     */
    private val serverOnly = listOf("protection", "challenge", "ai")

    /**
     * Lower-case substrings matched against the lower-cased name and notes of a spot imported from
     * the account; a hit raises a NORMAL import to PROTECTED. Umlaut and ae/oe spellings are both
     * listed because the text is not folded.
     */
    private val nestWords = listOf(
        "nest", "brut", "horst", "höhle", "hoehle", "gelege", "jungvögel", "jungvoegel"
    )

    /**
     * Record types that index keeps and that deletion markers may act on; every sync key has the
     * form type:id, for example spot:<uuid>.
     */
    private val syncTypes = listOf("spot", "spot_protection", "sighting")

    /**
     * Canonical 8-4-4-4-12 hex form; spots and sightings whose id does not match are counted as
     * invalid and never sent or imported. protectionId also relies on this fixed layout for its
     * index 14.
     */
    private val uuid = Regex(
        "^[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}$"
    )

    // Known species keys, and alternative names mapped to them.
    private val catalogKeys = setOf("eisvogel", "graureiher", "stockente", "buntspecht",
        "rotkehlchen", "rotfuchs", "reh", "wildschwein", "eichhoernchen", "igel",
        "mosaikjungfer", "tagpfauenauge", "erdhummel")
    /**
     * Applied after umlaut folding in speciesKeyFor, so "Fuchs" becomes "fuchs" and then the
     * catalog key "rotfuchs".
     */
    private val aliases = mapOf(
        "fuchs" to "rotfuchs", "hummel" to "erdhummel", "europaeischer igel" to "igel"
    )

    /**
     * Always uses the application context, so callers may pass any context without it being held
     * by the preferences.
     */
    private fun prefs(context: Context): SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * Null until setMode runs for the first time; needsConsent treats that null as "not yet
     * asked".
     */
    fun mode(context: Context): String? = prefs(context).getString(KEY_MODE, null)
    private fun consented(context: Context): Boolean =
        prefs(context).getString(KEY_CONSENT, null) == CONSENT
    /**
     * Both conditions are needed: mode "on" without the stored consent value still counts as
     * disabled.
     */
    fun enabled(context: Context): Boolean =
        mode(context) == "on" && consented(context)

    /** No mode chosen yet, or sync is ON but this device has not confirmed consent. */
    fun needsConsent(context: Context): Boolean =
        mode(context) == null || (mode(context) == "on" && !consented(context))

    /** Stores the chosen mode and records the consent along with it. */
    fun setMode(context: Context, on: Boolean) {
        // Consent is written for both answers, so after setMode(false) mode is "off" and
        // needsConsent turns false, and after setMode(true) enabled turns true.
        prefs(context).edit()
            .putString(KEY_MODE, if (on) "on" else "off")
            .putString(KEY_CONSENT, CONSENT)
            .apply()
    }
    /**
     * Returns "" when no run has finished yet, so callers never see null.
     */
    fun lastStatus(context: Context): String = prefs(context).getString(KEY_STATUS, "") ?: ""
    /**
     * Called only from finish, so every finished run outcome overwrites the previous status text.
     */
    private fun saveStatus(context: Context, text: String) {
        prefs(context).edit().putString(KEY_STATUS, text).apply()
    }

    // ---- public read and change API ----------------------------------------

    fun state(context: Context): SyncState =
        SyncStateStore(context.applicationContext.filesDir).read()

    /**
     * Hands the block to SyncStateStore.change over the app's files directory; each public
     * decision function goes through here instead of reading and writing the state itself.
     */
    private fun change(context: Context, block: (SyncState) -> Unit) {
        SyncStateStore(context.applicationContext.filesDir).change(block)
    }

    /** Resolves a held conflict by storing the chosen side together with the remote data. */
    fun choose(context: Context, key: String, side: String) {
        // Without a held conflict for the key nothing changes. The stored remote fields tie the
        // choice to that account version: runOnce uses it only while the account still shows
        // exactly these fields.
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
        // The id is everything after the first colon, so "spot:ab:c" yields "ab:c"; a key without
        // a colon gives indexOf -1 and the whole key as id.
        val colon = key.indexOf(':')
        val id = key.substring(colon + 1)
        // Holding the data lock keeps this deletion from interleaving with the guarded
        // read-compare-write steps in runOnce.
        synchronized(FieldNotesData.lock) {
            // A timestamped copy of both local files is taken before anything is removed.
            backupLocal(context.applicationContext)
            // Keys starting with "spot:" go to SpotStore; every other key is handed to
            // SightingStore.
            if (key.startsWith("spot:")) SpotStore(context).delete(id)
            else SightingStore(context).delete(id)
        }
        // With the record gone from the phone, its base and any pending web-deletion question
        // would have nothing left to refer to.
        change(context) { s ->
            s.webDeleted.remove(key)
            s.base.remove(key)
        }
    }

    /** "This belongs to the account": marks the key for restoring. */
    fun restoreInAccount(context: Context, key: String) {
        // Removing the key from kept lets restore win. runOnce then uploads with restore set and
        // clears the key from restore once the upload succeeds.
        change(context) { s ->
            s.webDeleted.remove(key)
            s.kept.remove(key)
            s.restore.add(key)
        }
    }

    /** "Keep only here": ignores the deletion as a decision and keeps it on the phone. */
    fun keepOnPhone(context: Context, key: String) {
        // A kept key is not put back into webDeleted while the account row stays deleted; runOnce
        // clears kept once it sees the record alive in the account again.
        change(context) { s ->
            s.webDeleted.remove(key)
            s.kept.add(key)
        }
    }

    /** locally approves / declines account contributions (transparency consent). */
    fun decideOffers(context: Context, ids: Collection<String>, accept: Boolean) {
        // Offers that are accepted move to approved, which lets runOnce import the spot even
        // without protection rows; declined ones keep their name in declined so they are not
        // offered again.
        change(context) { s ->
            for (id in ids) {
                // The name comes from the current offer, else from an earlier decline, else ""
                // when the id was in neither map.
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
        // Only the marker file and the shared state are reset; the local spot and sighting files
        // are left as they are.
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
        // The read-union-write runs under the data lock, so it cannot lose keys to the marker
        // update at the end of the deletion step in runOnce. The set union also drops duplicate
        // keys.
        synchronized(FieldNotesData.lock) {
            val file = File(context.applicationContext.filesDir, "fieldnotes_sync_deleted.json")
            writeDeleted(file, readDeleted(file) + keys)
        }
    }

    /**
     * Any failure while reading or parsing, including a missing file, yields an empty set rather
     * than an exception.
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
        // Element order follows the set's iteration order; readDeleted returns a set, so order
        // carries no meaning.
        writeFileSafely(file, arr.toString())
    }

    // ---- Public entry point ------------------------------------------------

    /**
     * Entry point. A call that arrives while a run is already going returns null and
     * makes the running call do one more round.
     */
    fun run(context: Context): SyncReport? {
        // The application context is used for every round, including the recursive call below.
        val appCtx = context.applicationContext
        // Only the caller that flips running from false to true does the work; any other caller
        // just raises again and gets null.
        if (!running.compareAndSet(false, true)) {
            again.set(true)
            return null
        }
        return try {
            var report = runOnce(appCtx)
            // getAndSet clears the flag before each extra round, so a request raised during that
            // round triggers one more; each round replaces the report.
            while (again.getAndSet(false)) {
                report = runOnce(appCtx)
            }
            report
        } finally {
            // Released in finally, so an exception from runOnce cannot leave later calls returning
            // null forever.
            running.set(false)
        }.let {
            // A call that raised the flag after the loop's last check found this run still going;
            // its round runs now, and its report is the newest.
            if (again.get()) run(appCtx) ?: it else it
        }
    }

    /** Ein Eintrag aus der Cloud. */
    private class RemoteRow(val version: Int, val payload: JSONObject, val deleted: Boolean)

    /**
     * Turns the fetched rows into a map keyed type:id. Example: {record_type:"spot",
     * record_id:"x", version:3, deleted_at:null} becomes key "spot:x" with version 3 and deleted
     * false. Rows of other types or with a blank id are skipped, and a later row with the same key
     * replaces an earlier one.
     */
    private fun index(rows: List<JSONObject>): MutableMap<String, RemoteRow> {
        val byKey = mutableMapOf<String, RemoteRow>()
        for (row in rows) {
            val recordType = row.optString("record_type")
            if (recordType !in syncTypes) continue
            val id = row.optString("record_id").takeIf { it.isNotBlank() } ?: continue
            // A row counts as deleted when deleted_at is present and not JSON null, or when the
            // boolean deleted is true.
            val deleted = (row.has("deleted_at") && !row.isNull("deleted_at")) || row.optBoolean("deleted", false)
            byKey["$recordType:$id"] = RemoteRow(
                row.optInt("version", 0),
                row.optJSONObject("payload") ?: JSONObject(),
                deleted
            )
        }
        return byKey
    }

    /** one reconciliation run between the stores on the phone and the account */
    private fun runOnce(ctx: Context): SyncReport {
        // Returns before any store is touched when there is no session; this early result is not
        // passed to finish, so lastStatus keeps its old text.
        val repository = AccountRepository(ctx)
        if (!repository.hasSession()) {
            return SyncReport(false, "Nicht angemeldet.")
        }
        val store = SpotStore(ctx)
        val sightings = SightingStore(ctx)
        val syncState = SyncStateStore(ctx.filesDir)
        val c = Counters()
        return try {
            // never merge local data that could not be read
            if (!store.readable() || !sightings.readable()) {
                // Every early abort goes through finish so the status text explains why nothing
                // happened.
                return finish(
                    ctx, false,
                    "Abgleich abgebrochen: Die Spots oder Sichtungen auf dem Handy sind " +
                        "nicht lesbar. Es wurde nichts geändert.",
                )
            }
            val accountId = repository.accountId()
            var state = syncState.read()
            // data belongs to one account; stale three-way state must not leak across accounts
            if (state.account.isNotEmpty() && state.account != accountId) {
                // Local data is checked only when the stored account differs from the current one;
                // an empty stored account counts as a first sync.
                val hasLocal = store.readAll().isNotEmpty() || sightings.all().isNotEmpty()
                if (hasLocal) {
                    // explicit decision: adopt everything into the new account or discard
                    syncState.change { it.otherAccount = true }
                    return finish(
                        ctx, false,
                        "Nicht abgeglichen: Die Spots und Sichtungen auf dem Handy gehören zu " +
                            "einem anderen Konto. Bitte entscheide in der Rückfrage, ob sie in " +
                            "dieses Konto sollen.",
                    )
                }
                // nothing local: adopt the account and start from a fresh state
                adoptAccount(ctx)
                // adoptAccount already wrote an empty state to disk; the in-memory copy is
                // replaced to match.
                state = SyncState()
            }
            // From here on the state belongs to the current account, and the other-account
            // question is considered answered.
            state.account = accountId
            state.otherAccount = false
            // conflict choices used in this run, restores delivered in it, and keys alive in the account
            val resolvedChoices = mutableSetOf<String>()
            // Keys whose restore upload succeeded; their restore entry is removed in the final
            // persist step.
            val resolvedRestores = mutableSetOf<String>()
            // Keys seen alive or missing in the account; their keep-on-phone decision is no longer
            // needed and is cleared when persisting.
            val resolvedKeeps = mutableSetOf<String>()

            // Runs only until the preference flag is set, so it copies the local files at most
            // once in the app's lifetime.
            backupOnce(ctx)

            // --- fetch the account; refuse to wipe local data on an empty fetch ---
            val fetched = repository.listRecordRows()
            // An empty fetch stops the run only when a base exists, i.e. when earlier runs had
            // shared records; on a first sync an empty account is normal and the run continues.
            if (fetched.isEmpty() && state.base.isNotEmpty()) {
                return finish(
                    ctx, false,
                    "Abgleich abgebrochen: Das Konto hat keine Einträge geliefert. " +
                        "Auf dem Handy wurde nichts geändert.",
                )
            }
            // Mutable so refreshRemote can replace its contents; pushProtection and the later
            // steps all read through this same map.
            val remote: MutableMap<String, RemoteRow> = index(fetched)
            // re-reads the account rows into the remote map
            val refreshRemote: () -> Unit = {
                val latest = index(repository.listRecordRows())
                remote.clear()
                remote.putAll(latest)
            }
            // back up the local archive once before any import modifies it
            var localBacked = false
            // At most one timestamped backup per run, and only when a local write is about to
            // happen.
            val backupLocalOnce: () -> Unit = {
                if (!localBacked) {
                    backupLocal(ctx)
                    localBacked = true
                }
            }

            // --- deletions queued on the phone are sent first ---
            val deletedFile = File(ctx.filesDir, "fieldnotes_sync_deleted.json")
            // Read once here for the send step; later guards re-read the file through
            // pendingDeletes.
            val pending = readDeleted(deletedFile)
            if (pending.isNotEmpty()) {
                val cleared = mutableSetOf<String>()
                // Plain string order puts ':' (0x3A) before '_' (0x5F), so "spot:x" sorts before
                // "spot_protection:x" and "sighting:" keys come first. The wait-for-spot check
                // below relies on this order.
                val order = pending.sortedBy { it }
                for (key in order) {
                    val type = key.substringBefore(':')
                    val id = key.substringAfter(':')
                    // Keys of unknown types can never be sent, so they are cleared to keep them
                    // from piling up.
                    if (type !in syncTypes) {
                        cleared.add(key)
                        continue
                    }
                    // a spot's protection is only removed after the spot itself
                    if (type == "spot_protection" && "spot:$id" in pending && "spot:$id" !in cleared) {
                        // The marker stays in the file because it is not cleared, and it is
                        // retried next run after its spot has been removed.
                        continue
                    }
                    // Reached when a revived spot earlier in the loop cleared its protection key
                    // as well.
                    if (key in cleared) {
                        continue
                    }
                    // an entry changed in the account since its base was captured comes back
                    // instead of overwriting the newer server copy
                    val existing = remote[key]
                    // Without a base there is nothing to compare against, so the deletion is sent.
                    val baseFields = state.base[key]
                    // Revival applies only to a live remote row whose normalized fields differ
                    // from the base captured at the last agreement. The marker and base are
                    // dropped; the spot part of the import step can then fetch the record back to
                    // the phone.
                    if (type != "spot_protection" && existing != null && !existing.deleted &&
                        baseFields != null && remoteFields(type, id, existing, remote) != baseFields
                    ) {
                        cleared.add(key)
                        cleared.add("spot_protection:$id")
                        state.base.remove(key)
                        c.revived++
                        continue
                    }
                    // Every protection row naming this spot is deleted, not only the one under
                    // protectionId.
                    val targets = if (type == "spot_protection") {
                        protectionRows(remote, id)
                    } else {
                        // With no remote row the target list is empty, allDone stays true and the
                        // marker is simply cleared.
                        listOfNotNull(existing?.let { id to it })
                    }
                    var allDone = true
                    for ((targetId, target) in targets) {
                        // Rows already deleted in the account need no request.
                        if (target.deleted) {
                            continue
                        }
                        try {
                            // The row is sent with its current version and payload plus the
                            // trailing true argument; success counts as removed.
                            repository.putRecord(type, targetId, target.version, target.payload, true)
                            c.removed++
                        } catch (e: AccountServiceException) {
                            // An expired login ends the whole run through the
                            // UnauthorizedException catch of runOnce.
                            if (e is UnauthorizedException) {
                                throw e
                            }
                            // Any error other than 409 also ends the run; the marker file is not
                            // rewritten then, so every marker stays queued.
                            if (e.statusCode != 409) {
                                throw e
                            }
                            // A 409 means the row changed meanwhile; the marker stays for the next
                            // run.
                            c.conflicts++
                            allDone = false
                        }
                    }
                    // The marker is cleared only when every target succeeded or needed nothing.
                    if (allDone) {
                        cleared.add(key)
                        state.base.remove(key)
                        state.webDeleted.remove(key)
                    }
                }
                synchronized(FieldNotesData.lock) {
                    // Re-reads the file under the lock and subtracts only what this run cleared,
                    // so markers added by markDeleted during the loop survive.
                    writeDeleted(deletedFile, readDeleted(deletedFile) - cleared)
                }
                // The later steps must see the rows just deleted, not the first fetch.
                refreshRemote()
            }
            // Reads the file on every call, so a deletion queued while the run is going still
            // blocks an import of that record.
            val pendingDeletes: () -> Set<String> = { readDeleted(deletedFile) }

            // --- spots A: existing local spots ---
            // spots whose protection could not be stored; their sightings wait
            val unprotected = mutableSetOf<String>()
            val localSpots = store.readAll()
            for (spot in localSpots) {
                // The spot stays on the phone but is never sent.
                if (!uuid.matches(spot.id)) {
                    c.invalid++
                    continue
                }
                val key = "spot:${spot.id}"
                // an old protection row in the account blocks the spot
                if (remote.containsKey("spot_protection:${spot.id}")) {
                    unprotected.add(spot.id)
                    c.blocked++
                    continue
                }
                val existing = remote[key]
                // The account deleted this spot while the phone still has it.
                if (existing != null && existing.deleted) {
                    if (key in state.restore) {
                        // the user chose to restore the spot in the account
                        if (!pushProtection(repository, spot, remote, refreshRemote, c, true)) {
                            unprotected.add(spot.id)
                            c.unprotected++
                            continue
                        }
                        if (push(
                                repository, "spot", spot.id, remote, c, spotOwned(spot),
                                true,
                            ) { spotPayload(spot, it) }
                        ) {
                            // Marks the restore as delivered; on a failed push the restore stays
                            // for the next run.
                            resolvedRestores.add(key)
                            state.base[key] = localFields(spot)
                        }
                        continue
                    }
                    // Without a keep decision the spot is listed for the user to decide; nothing
                    // is uploaded either way.
                    if (key !in state.kept) {
                        state.webDeleted[key] = spot.name
                    }
                    continue
                }
                // The account row is alive or missing, so any earlier web-deletion question for
                // this key is obsolete.
                state.webDeleted.remove(key)
                resolvedKeeps.add(key)
                // A spot not yet in the account is uploaded as new after its protection row.
                if (existing == null) {
                    // protect before publishing
                    if (!pushProtection(repository, spot, remote, refreshRemote, c)) {
                        unprotected.add(spot.id)
                        c.unprotected++
                        continue
                    }
                    // spots without coordinates only get their protection uploaded
                    if (spot.lat == null || spot.lon == null) {
                        // No base is stored, so the spot is handled as new again on every run
                        // until it gets coordinates.
                        c.noCoords++
                    } else if (push(
                            repository, "spot", spot.id, remote, c, spotOwned(spot),
                        ) { spotPayload(spot, it) }
                    ) {
                        // The base is set only on a successful push; on failure the spot is
                        // handled as new again next run.
                        state.base[key] = localFields(spot)
                    }
                    continue
                }
                // Both sides are reduced to the same four normalized string fields, so formatting
                // differences do not count as changes.
                val localFields = localFields(spot)
                val remoteFields = remoteFields("spot", spot.id, existing, remote)
                // a stored choice counts only for the remote version it was made against
                val choice = state.choices[key]?.takeIf { it.remote == remoteFields }
                // A choice made against an older remote version is marked as consumed, which drops
                // it at persist; the user gets asked again.
                if (choice == null && key in state.choices) {
                    resolvedChoices.add(key)
                }
                // The stored base is the third side of the merge; the chosen side is passed only
                // when the choice still matches the remote fields.
                val merge = mergeFields(state.base[key], localFields, remoteFields, choice?.side)
                if (merge.conflicts.isNotEmpty()) {
                    // The conflict is held for the user and nothing is written locally or uploaded
                    // for this spot in this run.
                    state.conflicts[key] = SyncConflict(
                        key, "Spot: ${spot.name}", localFields, remoteFields, merge.conflicts,
                    )
                    // protect the spot with the account's place as well
                    val place = remoteFields["place"].orEmpty()
                    // Only the place differs from the local spot in the copy protected here.
                    val arrival = spot.copy(place = place)
                    if (!pushProtection(repository, arrival, remote, refreshRemote, c)) {
                        unprotected.add(spot.id)
                        c.unprotected++
                    }
                    continue
                }
                // A clean merge removes any conflict held from an earlier run.
                state.conflicts.remove(key)
                var current = spot
                // The merge took changes from the account, so the local spot must be updated
                // first.
                if (merge.merged != localFields) {
                    val imported = spotWith(spot, merge.merged)
                    // write the merge only if the spot was not edited meanwhile
                    var aborted = false
                    synchronized(FieldNotesData.lock) {
                        // Compares with the copy read at the start of the loop; any edit or
                        // deletion since then makes this spot wait for the next run.
                        val fresh = store.readAll().find { it.id == spot.id }
                        if (fresh != spot) {
                            aborted = true
                        } else {
                            backupLocalOnce()
                            store.put(imported)
                        }
                    }
                    if (aborted) {
                        continue
                    }
                    // Counts local updates for the report; the upload below uses the merged spot.
                    c.updated++
                    current = imported
                }
                // protect before publishing
                if (!pushProtection(repository, current, remote, refreshRemote, c)) {
                    unprotected.add(spot.id)
                    c.unprotected++
                    continue
                }
                // a questioned decision is used up once it becomes the merged result
                if (choice != null) {
                    // The choice has led to a clean merge, so it is removed at persist.
                    resolvedChoices.add(key)
                }
                // The account already holds the merged result, so only the base is moved forward.
                if (merge.merged == remoteFields) {
                    // nothing to upload
                    state.base[key] = merge.merged
                    continue
                }
                // Only lat is checked: a local spot without latitude whose account copy still has
                // a location is not uploaded, and its base stays unchanged.
                if (current.lat == null) {
                    // the place was removed only on the phone; the account keeps it
                    val remoteAnyLoc = remoteFields["loc"].orEmpty()
                    if (remoteAnyLoc.isNotEmpty()) {
                        c.placeOnly++
                        continue
                    }
                }
                // On failure the base stays as it was, so the next run merges against the same
                // base again.
                if (push(repository, "spot", spot.id, remote, c, spotOwned(current),
                    ) { spotPayload(current, it) }
                ) {
                    // the merged fields are the new base
                    state.base[key] = merge.merged
                }
            }

            // --- spots B: spots only in the account ---
            val importablePairs = remote.entries
                .filter { it.key.startsWith("spot:") && !it.value.deleted }
                .map { it.key.substringAfter(':') to it.value }
            // Built from the list read before step A, so spots skipped there still count as local
            // and are not imported.
            val localIds = localSpots.map { it.id }.toSet()
            // Insertion-ordered, so offers keep the order of the remote map.
            val offers = LinkedHashMap<String, String>()
            // Spots already on the phone or queued for deletion here are left alone.
            val newbies = importablePairs.filter { (id, _) ->
                id !in localIds && "spot:$id" !in pendingDeletes()
            }
            for ((id, row) in newbies) {
                if (!uuid.matches(id)) {
                    c.invalid++
                    continue
                }
                // an old protection row in the account blocks the import
                if (remote.containsKey("spot_protection:$id")) {
                    c.blocked++
                    continue
                }
                // All protection rows naming this spot, deleted ones included.
                val protections = protectionRows(remote, id).map { it.second }
                val payload = row.payload
                // A blank account name gets a fixed default name on the phone.
                val name = payload.optString("name").trim().ifBlank { "Spot ohne Namen" }
                // without protection rows the spot is only offered; the user decides
                if (protections.isEmpty() && id !in state.approved) {
                    if (id !in state.declined) {
                        offers[id] = name
                    }
                    continue
                }
                // Computed with the remote map, so the place comes from the spot's protection row
                // or, failing that, from its address.
                val remoteFieldsForNewSpot = remoteFields("spot", id, row, remote)
                val notes = remoteFieldsForNewSpot["notes"].orEmpty()
                val text = "$name $notes"
                // Starts at NORMAL and keeps the highest rank; rows [NORMAL, PROTECTED] give
                // PROTECTED, and levelOf reads an unknown level as LOCKED.
                var importedLevel = ProtectionLevel.NORMAL
                for (protection in protections) {
                    val level = levelOf(protection.payload)
                    if (level.rank > importedLevel.rank) {
                        importedLevel = level
                    }
                }
                // breeding site if any protection row says so
                val importedBreeding = protections.any { it.payload.optBoolean("breedingSite", false) }
                // protection by text: a species name locks the spot, a nest word protects it
                if (detectSpecies(text).isNotEmpty() &&
                    importedLevel != ProtectionLevel.LOCKED
                ) {
                    // Any result from detectSpecies on name plus notes locks the spot; each raise
                    // is counted for the report.
                    importedLevel = ProtectionLevel.LOCKED
                    c.protectedByText++
                } else if (nestWords.any { text.lowercase().contains(it) } &&
                    importedLevel == ProtectionLevel.NORMAL
                ) {
                    // A nest word only raises a NORMAL spot, so PROTECTED and LOCKED are left as
                    // they are.
                    importedLevel = ProtectionLevel.PROTECTED
                    c.protectedByText++
                }
                // Creation and change time are set to now; spotWith then fills notes, location and
                // place from the remote fields and uses the name chosen above.
                val now = System.currentTimeMillis()
                val imported = spotWith(
                    Spot(id, name, "", importedLevel, importedBreeding, now, now),
                    remoteFieldsForNewSpot + ("name" to name),
                )
                // final guard under the data lock: a deletion may have arrived while the row was fetched
                var added = false
                // A spot created locally or a deletion queued during the fetch makes the import
                // skip.
                synchronized(FieldNotesData.lock) {
                    val localExists = store.readAll().any { it.id == id }
                    if (!localExists && "spot:$id" !in pendingDeletes()) {
                        backupLocalOnce()
                        store.put(imported)
                        added = true
                    }
                }
                if (added) {
                    // Counted only when the spot was really added.
                    c.newSpots++
                    // a blank server name stays blank in the base
                    var baseFields = localFields(imported)
                    // The base keeps the account's blank name instead of the default, so the base
                    // matches what the account holds.
                    if (remoteFieldsForNewSpot["name"].orEmpty().isBlank()) {
                        baseFields = baseFields + ("name" to "")
                    }
                    state.base["spot:$id"] = baseFields
                    // store the protection of the imported spot in the account
                    if (!pushProtection(repository, imported, remote, refreshRemote, c)) {
                        unprotected.add(id)
                        c.unprotected++
                    }
                }
            }
            // Offers are rebuilt completely each run, so a spot that left the account or gained
            // protection drops out of them.
            state.offers.clear()
            state.offers.putAll(offers)

            // --- sightings ---
            val localSightings = sightings.all()
            for (sighting in localSightings) {
                // A sighting needs a canonical id and a species; others are never sent.
                if (!uuid.matches(sighting.id) || sighting.species.isBlank()) {
                    c.invalid++
                    continue
                }
                // Sightings without a spot, or at spots whose protection was stored, go on.
                if (sighting.spotId != null && sighting.spotId in unprotected) {
                    // the spot's protection failed; the sighting waits for the next run
                    c.waiting++
                    continue
                }
                val key = "sighting:${sighting.id}"
                val existing = remote[key]
                // Same three-way handling of an account deletion as for spots, without a
                // protection row.
                if (existing != null && existing.deleted) {
                    if (key in state.restore) {
                        val fields = sightingOwned(sighting)
                        if (push(repository, "sighting", sighting.id, remote, c, fields,
                                true,
                            ) { sightingPayload(sighting, fields, it) }
                        ) {
                            resolvedRestores.add(key)
                            state.base[key] = localFields(sighting)
                        }
                        continue
                    }
                    if (key !in state.kept) {
                        // The question shows species and date, since sightings have no name.
                        state.webDeleted[key] = "${sighting.species} ${sighting.date}"
                    }
                    continue
                }
                state.webDeleted.remove(key)
                resolvedKeeps.add(key)
                val localFields = localFields(sighting)
                // Tracks what will be uploaded; it changes only when a merge from the account was
                // written locally.
                var pushed = sighting
                var pushedFields = localFields
                // A sighting unknown to the account skips the merge and is uploaded as new.
                if (existing != null) {
                    val remoteFieldsForSighting =
                        remoteFields("sighting", sighting.id, existing, remote)
                    val choice = state.choices[key]?.takeIf { it.remote == remoteFieldsForSighting }
                    // A choice made against an older remote version is consumed and dropped at
                    // persist.
                    if (choice == null && key in state.choices) {
                        resolvedChoices.add(key)
                    }
                    val merge = mergeFields(
                        state.base[key], localFields, remoteFieldsForSighting, choice?.side
                    )
                    if (merge.conflicts.isNotEmpty()) {
                        // The conflict waits for the user; nothing is written or uploaded for it
                        // this run.
                        state.conflicts[key] = SyncConflict(
                            key, "Sichtung: ${sighting.species}",
                            localFields, remoteFieldsForSighting,
                            merge.conflicts,
                        )
                        continue
                    }
                    state.conflicts.remove(key)
                    if (merge.merged != localFields) {
                        val imported = sightingWith(sighting, merge.merged)
                        // write the merge only if the sighting was not edited meanwhile
                        var aborted = false
                        synchronized(FieldNotesData.lock) {
                            val fresh = sightings.all().find { it.id == sighting.id }
                            // The sighting was edited or deleted during the run; it is merged
                            // again next run.
                            if (fresh != sighting) {
                                aborted = true
                            } else {
                                backupLocalOnce()
                                sightings.put(imported)
                            }
                        }
                        if (aborted) {
                            continue
                        }
                        c.updated++
                        pushed = imported
                        // Base after a successful push will be the merged fields.
                        pushedFields = merge.merged
                    }
                    // A choice that has led to a clean merge is removed at persist.
                    if (choice != null) {
                        resolvedChoices.add(key)
                    }
                    // The account already has the merged result; only the base moves.
                    if (merge.merged == remoteFieldsForSighting) {
                        // nothing to upload
                        state.base[key] = merge.merged
                        continue
                    }
                }
                // The owned fields are rebuilt from the sighting being sent, so push compares and
                // uploads the same values.
                val fields = sightingOwned(pushed)
                // The base moves only on success, so a failed or 409 upload is merged again from
                // the old base next run.
                if (push(repository, "sighting", sighting.id, remote, c, fields,
                    ) { sightingPayload(pushed, fields, it) }
                ) {
                    // the pushed fields are the new base
                    state.base[key] = pushedFields
                }
            }
            // sightings only in the account are imported
            run {
                // Built from the list read before the sighting loop, so a sighting skipped there
                // is still not imported.
                val localSightingIds = localSightings.map { it.id }.toSet()
                for ((key, row) in remote) {
                    if (!key.startsWith("sighting:") || row.deleted) {
                        continue
                    }
                    val id = key.substringAfter(':')
                    // Records already here or queued for deletion here are not imported.
                    if (id in localSightingIds || key in pendingDeletes()) {
                        continue
                    }
                    // Dates come only from an observedAt that starts with yyyy-MM-dd, so other
                    // forms leave the date empty.
                    val fields = remoteFields("sighting", id, row, remote)
                    if (!uuid.matches(id)) {
                        c.invalid++
                        continue
                    }
                    val species = fields["species"].orEmpty()
                    val date = fields["date"].orEmpty()
                    // Without species or date the record cannot form a sighting here, so it is
                    // skipped and counted.
                    if (species.isBlank() || date.isBlank()) {
                        c.invalid++
                        continue
                    }
                    // The blank starting record is fully overwritten by sightingWith from the
                    // account fields; only id and the creation time come from here.
                    val imported = sightingWith(
                        Sighting(
                            id, "", "", "", 1, "", null, null, "",
                            System.currentTimeMillis(),
                        ),
                        fields,
                    )
                    var added = false
                    // Same final guard as for spots: a local copy or a queued deletion that
                    // appeared meanwhile wins.
                    synchronized(FieldNotesData.lock) {
                        val onPhone = sightings.all().any { it.id == id }
                        if (!onPhone && key !in pendingDeletes()) {
                            backupLocalOnce()
                            sightings.put(imported)
                            added = true
                        }
                    }
                    if (added) {
                        // The remote fields become the base directly, since phone and account now
                        // agree.
                        c.newSightings++
                        state.base[key] = fields
                    }
                }
            }
            // re-read the account and raise local protection from its protection rows
            // without rewriting coordinates or notes
            refreshRemote()
            // Taken after the imports, so newly imported spots are raised too.
            val raiseTargets = store.readAll().map { it.id }
            for (spotId in raiseTargets) {
                val protectionRows = protectionRows(remote, spotId).map { it.second }
                // Only live protection rows can raise a spot; deleted ones are ignored here.
                if (protectionRows.none { !it.deleted }) {
                    continue
                }
                // re-read the spot under the lock: an edit or deletion may have run inside the gap
                synchronized(FieldNotesData.lock) {
                    // return@synchronized leaves only this spot's block, for a spot deleted during
                    // the run.
                    val current = store.readAll().find { it.id == spotId } ?: return@synchronized
                    // Starts at the spot's stored level and keeps the highest live row level, so
                    // this step never lowers protection.
                    val level = protectionRows
                        .filter { !it.deleted }
                        .fold(current.level) { best, row ->
                            val rowLevel = levelOf(row.payload)
                            if (rowLevel.rank > best.rank) {
                                rowLevel
                            } else {
                                best
                            }
                        }
                    // Breeding can only be switched on here, never off.
                    val breeding = current.breedingSite || protectionRows.any {
                        !it.deleted && it.payload.optBoolean("breedingSite", false)
                    }
                    // Compared with effectiveLevel: a spot whose effective level already has the
                    // same rank is not rewritten.
                    val needsLevel = level.rank > current.effectiveLevel.rank
                    val needsBreeding = breeding != current.breedingSite
                    if (needsLevel || needsBreeding) {
                        backupLocalOnce()
                        // Only level and breeding change; name, notes, coordinates and place are
                        // passed back unchanged.
                        store.save(
                            current, current.name, current.notes, level, breeding,
                            current.lat, current.lon, current.place,
                        )
                        c.raised++
                    }
                }
            }

            // --- drop conflicts and remote deletions of entries no longer on the phone ---
            val stillLocal = { key: String ->
                store.readAll().any { "spot:${it.id}" == key } ||
                    sightings.all().any { "sighting:${it.id}" == key }
            }
            // Conflicts and deletion questions for records removed from the phone meanwhile are
            // dropped.
            state.conflicts.keys.retainAll(stillLocal)
            state.webDeleted.keys.retainAll(stillLocal)

            // --- persist atomically ---
            syncState.change { st ->
                st.account = state.account
                // The persisted state is changed in one block, reapplying the run's results onto
                // what decisions users made while the run was going.
                st.otherAccount = false
                // The base map is replaced whole by the one the run built.
                st.base.clear()
                st.base.putAll(state.base)
                st.conflicts.clear()
                // a conflict already answered by a choice this run did not consume is dropped
                st.conflicts.putAll(state.conflicts.filterKeys {
                    // A conflict for a key with a choice this run did not consume is dropped,
                    // because that choice will be used next run.
                    !(it in st.choices && it !in resolvedChoices)
                })
                st.webDeleted.clear()
                // A keep or restore decision made during the run takes precedence over the
                // question the run collected.
                st.webDeleted.putAll(state.webDeleted.filterKeys {
                    it !in st.kept && it !in st.restore
                })
                st.offers.clear()
                // Answers given during the run remove the matching offer.
                st.offers.putAll(state.offers.filterKeys {
                    it !in st.approved && it !in st.declined
                })
                // Only decisions used in this run are removed; choices, restores and keeps added
                // meanwhile survive.
                st.choices.keys.removeAll(resolvedChoices)
                st.restore.removeAll(resolvedRestores)
                st.kept.removeAll(resolvedKeeps)
            }
            // The report uses the persisted state, so it counts exactly what the user will be
            // asked.
            state = syncState.read()

            // --- report ---
            val spotCount = store.readAll().count { remote["spot:${it.id}"]?.deleted == false }
            // Counts only records live in the map read after the imports; records only on one side
            // are not included.
            val sightingCount = sightings.all().count { remote["sighting:${it.id}"]?.deleted == false }
            // Each counter below adds one line only when non-zero.
            val parts = mutableListOf<String>(
                "Letzter Abgleich: " +
                    SimpleDateFormat("dd.MM., HH:mm", Locale.GERMANY)
                        .format(Date()) +
                    " Uhr. Auf Handy und im Konto: $spotCount Spots, $sightingCount Sichtungen."
            )
            if (c.newSpots + c.newSightings > 0) {
                parts.add("Neu aufs Handy geholt: ${c.newSpots} Spots, ${c.newSightings} Sichtungen.")
            }
            if (c.updated > 0) {
                parts.add("${c.updated} Einträge mit Änderungen aus dem Konto aktualisiert.")
            }
            if (c.protectedByText > 0) {
                parts.add(
                    "${c.protectedByText} übernommene Spots wurden wegen ihres Textes " +
                        "geschützt oder gesperrt. Bitte prüfe sie.",
                )
            }
            if (c.raised > 0) {
                parts.add("Bei ${c.raised} Spots wurde eine höhere Schutzstufe aus dem Konto übernommen.")
            }
            // Offers are counted from the persisted state after answers made during the run were
            // applied.
            if (state.offers.isNotEmpty()) {
                parts.add("${state.offers.size} Spots aus dem Photo Companion warten auf deine Antwort.")
            }
            if (state.conflicts.isNotEmpty()) {
                parts.add("${state.conflicts.size} Einträge wurden auf dem Handy und im Konto verschieden geändert. Bitte entscheide unten.")
            }
            if (state.webDeleted.isNotEmpty()) {
                parts.add("${state.webDeleted.size} Einträge sind im Konto gelöscht und noch auf dem Handy. Bitte entscheide unten.")
            }
            if (c.revived > 0) {
                parts.add("${c.revived} auf dem Handy gelöschte Einträge wurden im Konto inzwischen geändert und deshalb zurückgeholt.")
            }
            if (c.noCoords > 0) {
                parts.add("${c.noCoords} Spots ohne Standort sind nicht in der Spot-Liste des Kontos (nur ihre Schutzstufe).")
            }
            if (c.placeOnly > 0) {
                parts.add("Bei ${c.placeOnly} Spots hast du den Ort nur auf dem Handy entfernt; im Konto steht er noch.")
            }
            if (c.conflicts > 0) {
                parts.add("${c.conflicts} Einträge wurden gerade auch an anderer Stelle geändert. Beim nächsten Abgleich wird es erneut versucht.")
            }
            if (c.failed > 0) {
                parts.add("${c.failed} Einträge konnte der Server nicht speichern (${c.firstError ?: "unbekannter Fehler"}). Alles bleibt auf dem Handy.")
            }
            if (c.invalid > 0) {
                parts.add("${c.invalid} Einträge ohne gültige Kennung, Art oder Datum wurden übersprungen.")
            }
            if (c.unprotected > 0) {
                parts.add(
                    "Bei ${c.unprotected} Spots konnte der Schutz nicht gespeichert werden " +
                        "(${c.firstError ?: "unbekannter Fehler"}). Diese Spots wurden nicht hochgeladen."
                )
            }
            if (c.blocked > 0) {
                parts.add(
                    "${c.blocked} Spots haben im Konto noch einen alten Schutz-Eintrag und wurden " +
                        "ausgelassen. Das muss auf dem Server bereinigt werden."
                )
            }
            if (c.waiting > 0) {
                parts.add("${c.waiting} Sichtungen an diesen Spots warten auf den nächsten Abgleich.")
            }
            // Conflicts, invalid entries, waiting sightings and questions do not mark the run as
            // failed.
            val ok = c.failed == 0 && c.unprotected == 0 && c.blocked == 0
            // The number of raised spots is passed through to the report.
            finish(ctx, ok, parts.joinToString("\n"), c.raised)
        } catch (e: UnauthorizedException) {
            // Thrown by push, pushProtection or the deletion step; state collected in this run is
            // not persisted because the final change block did not run.
            finish(
                ctx, false,
                "Abgleich nicht möglich: Die Anmeldung ist abgelaufen. Bitte melde dich " +
                    "neu an. Deine Daten auf dem Handy bleiben erhalten.",
            )
        } catch (e: IOException) {
            // Network failures keep every local record and leave the run's collected state
            // unsaved.
            finish(
                ctx, false,
                "Kein Netz oder der Server ist gerade nicht erreichbar. Alles bleibt auf " +
                    "dem Handy und wird später abgeglichen.",
            )
        } catch (e: Exception) {
            // Any other exception ends the run with its message in the status text; the collected
            // state is not persisted.
            finish(
                ctx, false,
                "Abgleich nicht abgeschlossen: ${e.message ?: "unbekannter Fehler"}. " +
                    "Deine Daten auf dem Handy bleiben erhalten.",
            )
        }
    }

    // ── Konfliktabschlüsse ────────────────────────────────────────────
    private fun finish(ctx: Context, ok: Boolean, text: String, raised: Int = 0): SyncReport {
        // Every report that reaches finish is also stored as the last status.
        saveStatus(ctx, text)
        return SyncReport(ok, text, raised)
    }

    /**
     * Returns true when the account already matches or the upload succeeded; false leaves the
     * caller's base unchanged.
     */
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
        // The row in the current remote map decides between create, update and restore.
        val current = remote["$type:$id"]
        // Gelöschte Einträge nie still zurückholen
        if (current?.deleted == true && !restore) return false
        // Bei einem lebenden Eintrag nur schreiben, wenn sich ein eigenes Feld
        // vom Stand in der Cloud unterscheidet.
        if (current != null && !current.deleted) {
            // With no owned fields to compare, a live row is taken as already shared.
            if (owned.isEmpty()) return true
            // Each owned field is compared with the account payload via sameValue; e.g. 52.1
            // against 52.1000000001 differs by less than 1e-9 and counts as equal, so no request
            // is sent.
            val alreadyShared = owned.all { (field, value) ->
                sameValue(current.payload.opt(field), value)
            }
            if (alreadyShared) return true
        }
        return try {
            // Version 0 for a new record; for a restore the deleted row's version and payload are
            // passed on so the build keeps server fields.
            repo.putRecord(type, id, current?.version ?: 0, build(current?.payload))
            c.sent++
            true
        } catch (e: UnauthorizedException) {
            throw e
        } catch (error: AccountServiceException) {
            // 409 counts as a conflict to retry next run; other errors count as failed and keep
            // the first message for the report.
            if (error.statusCode == 409) {
                c.conflicts++      // jemand war schneller
            } else {
                c.failed++
                if (c.firstError == null) c.firstError = error.message
            }
            false
        }
    }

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
     * breedingSite true gives LOCKED; otherwise the level string must equal an enum name exactly.
     * Example: "PROTECTED" gives PROTECTED, while a missing or unknown level also yields LOCKED.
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
        // The protection row is always written under protectionId, never under the spot's own id.
        val state = protectionId(spot.id)
        // The first 409 refreshes the shared remote map and retries with the new version; the
        // second attempt returns true, false or throws.
        repeat(2) {   // ein 409 → einmal neu lesen, das zweite meldet sich
            val current = remote["spot_protection:$state"]
            // When both the protection row and the spot are deleted in the account and no restore
            // was asked, nothing is written and true is returned.
            if (current?.deleted == true && !restore
                && remote["spot:${spot.id}"]?.deleted == true
            ) return true   // Geist-State zur Leiche: wird nicht still belebt
            // Brutplatz hat immer Vorrang.
            val rows = protectionRows(remote, spot.id).map { it.second }
            // A breeding flag on the spot or on any of its rows forces the start level to LOCKED.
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
            // Copies the existing payload so fields this code does not set survive the write.
            val payload = JSONObject(base?.toString() ?: "{}")
            payload.put("spotId", spot.id)
            payload.put("level", protected.name)
            payload.put("breedingSite", breeding)
            payload.put("place", spot.place)
            // "auto" only for a NORMAL, non-breeding spot whose row was not already set by "user";
            // once "user", a row stays "user". Example: NORMAL without breeding and no prior setBy
            // gives "auto".
            payload.put("setBy", if (protected == ProtectionLevel.NORMAL
                && base?.optString("setBy") != "user" && !breeding) "auto" else "user")
            // Reasons are written only when absent, so existing reasons are never replaced.
            if (!payload.has("reasons")) payload.put("reasons", JSONArray().apply {
                if (breeding) put("brutplatz")
            })
            // The row carries the spot's change time, not the time of the upload.
            payload.put("updatedAt", spot.updatedAt)
            try {
                // Version 0 when the account has no row under this id yet.
                repo.putRecord("spot_protection", state, current?.version ?: 0, payload)
                return true
            } catch (e: UnauthorizedException) {
                throw e
            } catch (error: AccountServiceException) {
                // Non-409 errors, or a second 409, keep the first error message and report failure
                // to the caller.
                if (error.statusCode != 409 || it != 0) {
                    if (c.firstError == null) c.firstError = error.message
                    return false
                }
                // Updates the map shared with runOnce, so later steps also see the newer rows.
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
        // Missing or non-finite coordinates give "", which the merge treats as "no location".
        if (lat == null || lon == null || !lat.isFinite() || !lon.isFinite()) return ""
        // Locale.US keeps the dot as decimal separator; 52.5 and 13.4 become
        // "52.5000000,13.4000000".
        return String.format(Locale.US, "%.7f,%.7f", lat, lon)
    }

    /**
     * Any value, string or number, is turned into text and parsed; "12.5" gives 12.5, "abc" or a
     * non-finite result gives null.
     */
    private fun number(p: JSONObject, name: String): Double? {
        val o = p.opt(name) ?: return null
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
        // The date is taken as stored, without trimming, while the other text fields are trimmed.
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
     * A missing key or JSON null gives "", so both compare equal to an empty local field.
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
        // Spots and sightings are normalized to the same keys as their localFields counterparts.
        val p = row.payload
        if (type == "spot") {
            // The place is read from the spot's protection rows because the spot row itself
            // carries only an address.
            val state = protectionRows(remote, id)
            // bevorzugt der State mit der abgeleiteten ID, sonst der erste der Stelle
            val payload = state.firstOrNull { it.first == protectionId(id) }?.second
                ?: state.firstOrNull()?.second
            // Example: a protection row with place "" and a spot address "Am See" gives place "Am
            // See".
            return linkedMapOf(
                "name" to text(p, "name"),
                "notes" to text(p, "notes"),
                "loc" to location(number(p, "latitude"), number(p, "longitude")),
                // Der Ort kommt aus dem State, ersatzweise aus der Adresse.
                "place" to ((payload?.payload?.let { text(it, "place") } ?: "")
                    .let { if (it.isBlank()) text(p, "address") else it })
            )
        }
        // For a value of the form yyyy-MM-ddTHH:mm..., date is the first ten characters and time
        // the characters 11 to 15.
        val occurred = text(p, "observedAt")
        val date = if (occurred.matches(Regex("""^\d{4}-\d{2}-\d{2}.*"""))) occurred.substring(0, 10) else ""
        // timeKnown false, a value shorter than 16 characters or no 'T' at index 10 all give an
        // empty time.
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

    /** Liest „lat,lon" aus dem Ort-Feld; beide null, wenn eines fehlt. */
    private fun point(loc: String?): Pair<Double?, Double?> {
        // "52.5000000,13.4000000" gives both numbers; "" or a single part gives null for both.
        val parts = (loc ?: "").split(",")
        val lat = parts.getOrNull(0)?.toDoubleOrNull()
        val lon = parts.getOrNull(1)?.toDoubleOrNull()
        return if (lat != null && lon != null) lat to lon else null to null
    }

    /**
     * Keeps the exact stored coordinates when the rounded loc field is unchanged, so a merge never
     * rounds them to seven decimals.
     */
    private fun spotWith(s: Spot, f: Map<String, String>): Spot {
        // Unverändertes Ort-Feld behält die genauen Koordinaten.
        val (lat, lon) = if (f["loc"] == location(s.lat, s.lon)) s.lat to s.lon else point(f["loc"])
        // A blank merged name keeps the old name; missing notes or place become "".
        return s.copy(
            name = (f["name"] ?: "").ifBlank { s.name },
            notes = f["notes"] ?: "",
            updatedAt = System.currentTimeMillis(),
            lat = lat,
            lon = lon,
            place = f["place"] ?: "",
        )
    }

    /**
     * Same coordinate rule as spotWith for sightings.
     */
    private fun sightingWith(g: Sighting, f: Map<String, String>): Sighting {
        val (lat, lon) = if (f["loc"] == location(g.lat, g.lon)) g.lat to g.lon else point(f["loc"])
        // An unparsable count becomes 1 and a blank spotId becomes null.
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

    /**
     * The account fields a spot upload owns; push compares only these with the live payload to
     * decide whether to send.
     */
    private fun spotOwned(s: Spot): Map<String, Any?> = mapOf(
        "name" to s.name,
        "latitude" to s.lat,
        "longitude" to s.lon,
        "notes" to s.notes,
    )

    /**
     * Starts from a copy of the account payload, overwrites the owned fields and adds the defaults
     * only when the keys are absent.
     */
    private fun spotPayload(s: Spot, base: JSONObject?): JSONObject {
        val obj = JSONObject(base?.toString() ?: "{}")
        obj.put("name", s.name)
        // With org.json a null value removes the key, so a spot without coordinates sends none.
        obj.put("latitude", s.lat)
        obj.put("longitude", s.lon)
        obj.put("notes", s.notes)
        if (!obj.has("status")) obj.put("status", "PLANNED")
        if (!obj.has("motifs")) obj.put("motifs", JSONArray().put("WILDLIFE"))
        if (!obj.has("mainMotif")) obj.put("mainMotif", "WILDLIFE")
        if (!obj.has("assets")) obj.put("assets", JSONArray())
        return obj
    }

    /**
     * The account fields a sighting owns; sightingPayload writes exactly these.
     */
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

    /**
     * Builds from a copy of the account payload so fields this code does not set stay intact.
     */
    private fun sightingPayload(g: Sighting, owned: Map<String, Any?>, base: JSONObject?): JSONObject {
        val obj = JSONObject(base?.toString() ?: "{}")
        // Server-only keys are removed from every upload.
        for (key in serverOnly) obj.remove(key)
        for ((key, value) in owned) {
            // Leere Werte und eine leere spotId werden entfernt statt gesendet.
            if (value == null || (value is String && key == "spotId" && value.isBlank())) {
                obj.remove(key)
            } else {
                obj.put(key, value)
            }
        }
        // The schema number is always overwritten; sourceApp and createdAt are set only once.
        obj.put("schema", 1)
        if (!obj.has("sourceApp")) obj.put("sourceApp", "fieldnotes")
        // createdAt comes from the sighting's change time at its first upload and is kept
        // afterwards.
        if (!obj.has("createdAt")) obj.put("createdAt", g.updatedAt)
        obj.put("updatedAt", g.updatedAt)
        return obj
    }

    /** Vergleicht Werte tolerant: JSON-null wie null, Zahlen mit kleiner Toleranz, "" wie null. */
    private fun sameValue(a: Any?, b: Any?): Boolean {
        // Examples: "" and null are equal; 1 and 1.0 are equal via the number branch; 5 and "5"
        // are equal via toString, but 5.0 and "5" are not.
        val x = if (a == null || a == JSONObject.NULL) null else a
        val y = if (b == null || b == JSONObject.NULL) null else b
        if (x != null && y != null) {
            if (x is Number && y is Number) return abs(x.toDouble() - y.toDouble()) < 1e-09
            return x.toString() == y.toString()
        }
        return x == y || (x == "" && y == null) || (x == null && y == "")
    }

    /**
     * "Eichhörnchen" folds to the catalog key "eichhoernchen"; a name outside the catalog gives
     * "custom:" plus the trimmed lower-case name without folding, so its umlauts stay.
     */
    internal fun speciesKeyFor(name: String): String {
        var key = name.trim().lowercase(Locale.GERMANY)
            .replace("\u00e4", "ae")
            .replace("\u00f6", "oe")
            .replace("\u00fc", "ue")
            .replace("\u00df", "ss")
        key = aliases[key] ?: key
        if (key in catalogKeys) return key
        return "custom:" + name.trim().lowercase(Locale.GERMANY)
    }

    /** Datum und Uhrzeit als ISO-Zeitpunkt; ohne Uhrzeit gilt Mittag, bei Fehlern bleibt das Datum. */
    private fun observedAt(date: String, time: String): String = try {
        // "8:05" is padded to "08:05"; a blank time means noon; the local date-time is tagged with
        // the device's zone offset.
        LocalDateTime.of(
            LocalDate.parse(date),
            if (time.isNotBlank()) LocalTime.parse(time.trim().padStart(5, '0')) else LocalTime.NOON,
        ).atZone(ZoneId.systemDefault()).format(DateTimeFormatter.ISO_OFFSET_DATE_TIME)
    } catch (e: Exception) {
        // A date that does not parse is sent unchanged, even when it is empty.
        date
    }

    /** Einmalige Sicherung der lokalen Dateien vor dem ersten Abgleich. */
    private fun backupOnce(ctx: Context) {
        // The flag is set even when neither file existed, so this copy happens at most once.
        if (prefs(ctx).getBoolean("sync_backup_done", false)) return
        val dir = File(ctx.filesDir, "backup_vor_abgleich")
        dir.mkdirs()
        for (name in listOf("fieldnotes_spots.json", "fieldnotes_sightings.json")) {
            val f = File(ctx.filesDir, name)
            if (f.exists()) f.copyTo(File(dir, name), overwrite = true)
        }
        prefs(ctx).edit().putBoolean("sync_backup_done", true).apply()
    }

    /** Sichert die lokalen Dateien vor dem Abholen in einen Ordner mit Zeitstempel. */
    private fun backupLocal(ctx: Context) {
        // One folder per call under a common parent; the timestamp format sorts by name in time
        // order.
        val dir = File(ctx.filesDir, "backup_vor_abholen")
        // Milliseconds in the name keep two backups in the same second apart.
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

    /**
     * Fresh counters per run; each counts one outcome for the report, and firstError keeps only
     * the first server message.
     */
    private class Counters {
        var sent = 0; var raised = 0; var updated = 0; var conflicts = 0; var removed = 0; var failed = 0
        var newSpots = 0; var newSightings = 0; var placeOnly = 0; var unprotected = 0; var waiting = 0
        var noCoords = 0; var invalid = 0; var protectedByText = 0; var blocked = 0
        var revived = 0; var firstError: String? = null
    }

}
