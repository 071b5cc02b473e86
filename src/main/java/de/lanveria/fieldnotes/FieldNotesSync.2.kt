package de.lanveria.fieldnotes

import android.content.Context
import org.json.JSONObject
import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object FieldNotesSync {

    /**
     * Ids must be hyphenated 8-4-4-4-12 hex, in either case. Anything else is counted invalid and
     * never sent or imported.
     */
    private val uuid = Regex("^[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}$")

    /**
     * Both umlaut and ae/oe spellings are listed. They match as substrings of the lowercased name
     * plus notes, so "nest" also hits inside longer words.
     */
    private val nestWords = listOf(
        "nest", "brut", "horst", "höhle", "hoehle", "gelege", "jungvögel", "jungvoegel",
    )

    /**
     * Queued deletions of any other type are dropped from the queue without being sent.
     */
    private val syncTypes = listOf("spot", "spot_protection", "sighting")

    private class RemoteRow(val version: Int, val payload: JSONObject, val deleted: Boolean)

    /** one reconciliation run between the stores on the phone and the account */
    private fun runOnce(ctx: Context): SyncReport {
        val repository = AccountRepository(ctx)
        // Without a session nothing is read or written, not even the report through finish.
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
                val hasLocal = store.readAll().isNotEmpty() || sightings.all().isNotEmpty()
                // Local entries under another account are never merged silently. The flag makes
                // the app ask first.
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
                // With no local entries, the old base, choices and prompts are all discarded.
                state = SyncState()
            }
            state.account = accountId
            state.otherAccount = false
            // conflict choices used in this run, restores delivered in it, and keys alive in the account
            val resolvedChoices = mutableSetOf<String>()
            val resolvedRestores = mutableSetOf<String>()
            val resolvedKeeps = mutableSetOf<String>()

            // The backup runs before the first account request and before any local change.
            backupOnce(ctx)

            // --- fetch the account; refuse to wipe local data on an empty fetch ---
            val fetched = repository.listRecordRows()
            // An empty answer while a base exists is treated as a failed fetch, not as "everything
            // deleted". On a first sync the base is empty, so an empty account is accepted.
            if (fetched.isEmpty() && state.base.isNotEmpty()) {
                return finish(
                    ctx, false,
                    "Abgleich abgebrochen: Das Konto hat keine Einträge geliefert. " +
                        "Auf dem Handy wurde nichts geändert.",
                )
            }
            val remote: MutableMap<String, RemoteRow> = index(fetched)
            // re-reads the account rows into the remote map
            val refreshRemote: () -> Unit = {
                val latest = index(repository.listRecordRows())
                remote.clear()
                remote.putAll(latest)
            }
            // back up the local archive once before any import modifies it
            var localBacked = false
            // The local backup is made at most once per run, and only if some import actually
            // changes the stores.
            val backupLocalOnce: () -> Unit = {
                if (!localBacked) {
                    backupLocal(ctx)
                    localBacked = true
                }
            }

            // --- deletions queued on the phone are sent first ---
            val deletedFile = File(ctx.filesDir, "fieldnotes_sync_deleted.json")
            val pending = readDeleted(deletedFile)
            if (pending.isNotEmpty()) {
                val cleared = mutableSetOf<String>()
                // Keys sort as text, and ':' sorts before '_', so every "spot:" key comes before
                // every "spot_protection:" key. A spot's own deletion is therefore always tried
                // before its protection in the same pass.
                val order = pending.sortedBy { it }
                for (key in order) {
                    val type = key.substringBefore(':')
                    val id = key.substringAfter(':')
                    // Unknown types are cleared so they cannot block the queue forever.
                    if (type !in syncTypes) {
                        cleared.add(key)
                        continue
                    }
                    // a spot's protection is only removed after the spot itself
                    if (type == "spot_protection" && "spot:$id" in pending && "spot:$id" !in cleared) {
                        continue
                    }
                    // A protection key can already be cleared here when its spot was revived
                    // earlier in this loop.
                    if (key in cleared) {
                        continue
                    }
                    // an entry changed in the account since its base was captured comes back
                    // instead of overwriting the newer server copy
                    val existing = remote[key]
                    val baseFields = state.base[key]
                    // Protection rows are never revived. Without a stored base there is nothing to
                    // compare against, so the deletion goes ahead. An account row already marked
                    // deleted needs no check.
                    if (type != "spot_protection" && existing != null && !existing.deleted &&
                        baseFields != null && remoteFields(type, id, existing, remote) != baseFields
                    ) {
                        // The spot and its protection both leave the queue, and the base is
                        // dropped. The later import steps then see the entry as account-only
                        // instead of pending deletion.
                        cleared.add(key)
                        cleared.add("spot_protection:$id")
                        state.base.remove(key)
                        c.revived++
                        continue
                    }
                    // A spot's protection can have several rows in the account. Each live one is
                    // deleted.
                    val targets = if (type == "spot_protection") {
                        protectionRows(remote, id)
                    } else {
                        // A queued key with no account row gets no targets. It counts as done and
                        // simply leaves the queue.
                        listOfNotNull(existing?.let { id to it })
                    }
                    var allDone = true
                    for ((targetId, target) in targets) {
                        if (target.deleted) {
                            continue
                        }
                        try {
                            // The version fetched earlier goes with the write. A copy changed on
                            // the server since then answers 409 (HTTP Conflict) instead of being
                            // overwritten.
                            repository.putRecord(type, targetId, target.version, target.payload, true)
                            c.removed++
                        } catch (e: AccountServiceException) {
                            // An expired session ends the run. The key stays queued.
                            if (e is UnauthorizedException) {
                                throw e
                            }
                            // Only a 409 is tolerated. It is counted, and the key stays queued.
                            // Any other failure aborts the whole run through the catch blocks
                            // below.
                            if (e.statusCode != 409) {
                                throw e
                            }
                            c.conflicts++
                            allDone = false
                        }
                    }
                    // Only when every target row succeeded are the queue entry and its three-way
                    // base dropped. A protection with two rows where one fails keeps the whole
                    // key.
                    if (allDone) {
                        cleared.add(key)
                        state.base.remove(key)
                        state.webDeleted.remove(key)
                    }
                }
                synchronized(FieldNotesData.lock) {
                    // The file is read again under the lock and only the cleared keys are
                    // subtracted. Deletions queued by the app during the loop above survive.
                    writeDeleted(deletedFile, readDeleted(deletedFile) - cleared)
                }
                // Rows deleted above must not be merged against their pre-deletion state.
                refreshRemote()
            }
            // This reads the file on every call, so each check sees deletions queued while the run
            // is in progress.
            val pendingDeletes: () -> Set<String> = { readDeleted(deletedFile) }

            // --- spots A: existing local spots ---
            // spots whose protection could not be stored; their sightings wait
            val unprotected = mutableSetOf<String>()
            val localSpots = store.readAll()
            for (spot in localSpots) {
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
                            resolvedRestores.add(key)
                            state.base[key] = localFields(spot)
                        }
                        continue
                    }
                    // Once the user chose to keep the local copy, the spot is no longer reported
                    // as deleted in the account. It also stays out of the account.
                    if (key !in state.kept) {
                        state.webDeleted[key] = spot.name
                    }
                    continue
                }
                state.webDeleted.remove(key)
                // A spot alive in the account settles any earlier "keep" answer. The key is
                // removed from the kept set when the state is saved.
                resolvedKeeps.add(key)
                if (existing == null) {
                    // protect before publishing
                    if (!pushProtection(repository, spot, remote, refreshRemote, c)) {
                        unprotected.add(spot.id)
                        c.unprotected++
                        continue
                    }
                    // spots without coordinates only get their protection uploaded
                    if (spot.lat == null || spot.lon == null) {
                        c.noCoords++
                    } else if (push(
                            repository, "spot", spot.id, remote, c, spotOwned(spot),
                        ) { spotPayload(spot, it) }
                    ) {
                        state.base[key] = localFields(spot)
                    }
                    continue
                }
                val localFields = localFields(spot)
                val remoteFields = remoteFields("spot", spot.id, existing, remote)
                // a stored choice counts only for the remote version it was made against
                val choice = state.choices[key]?.takeIf { it.remote == remoteFields }
                if (choice == null && key in state.choices) {
                    resolvedChoices.add(key)
                }
                // Without a base, the merge has no common ancestor to compare against.
                val merge = mergeFields(state.base[key], localFields, remoteFields, choice?.side)
                if (merge.conflicts.isNotEmpty()) {
                    state.conflicts[key] = SyncConflict(
                        key, "Spot: ${spot.name}", localFields, remoteFields, merge.conflicts,
                    )
                    // protect the spot with the account's place as well
                    val place = remoteFields["place"].orEmpty()
                    val arrival = spot.copy(place = place)
                    if (!pushProtection(repository, arrival, remote, refreshRemote, c)) {
                        unprotected.add(spot.id)
                        c.unprotected++
                    }
                    continue
                }
                state.conflicts.remove(key)
                var current = spot
                if (merge.merged != localFields) {
                    val imported = spotWith(spot, merge.merged)
                    // write the merge only if the spot was not edited meanwhile
                    var aborted = false
                    // This is compare-and-write. The merge is stored only if the spot still equals
                    // the copy read at the start. Otherwise it is skipped and picked up next run.
                    synchronized(FieldNotesData.lock) {
                        val fresh = store.readAll().find { it.id == spot.id }
                        if (fresh != spot) {
                            aborted = true
                        } else {
                            backupLocalOnce()
                            store.put(imported)
                        }
                        Unit
                    }
                    if (aborted) {
                        continue
                    }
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
                    resolvedChoices.add(key)
                }
                // The account already holds the merged fields. The base is still moved forward so
                // the next merge starts from them.
                if (merge.merged == remoteFields) {
                    // nothing to upload
                    state.base[key] = merge.merged
                    continue
                }
                // The base is not updated here, so the same situation is counted again on every
                // run until one side changes.
                if (current.lat == null) {
                    // the place was removed only on the phone; the account keeps it
                    val remoteAnyLoc = remoteFields["loc"].orEmpty()
                    if (remoteAnyLoc.isNotEmpty()) {
                        c.placeOnly++
                        continue
                    }
                }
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
            val localIds = localSpots.map { it.id }.toSet()
            val offers = LinkedHashMap<String, String>()
            // The queue is read again here, so spots deleted during this run are not imported
            // back.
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
                val protections = protectionRows(remote, id).map { it.second }
                val payload = row.payload
                val name = payload.optString("name").trim().ifBlank { "Spot ohne Namen" }
                // without protection rows the spot is only offered; the user decides
                if (protections.isEmpty() && id !in state.approved) {
                    if (id !in state.declined) {
                        offers[id] = name
                    }
                    continue
                }
                val remoteFieldsForNewSpot = remoteFields("spot", id, row, remote)
                val notes = remoteFieldsForNewSpot["notes"].orEmpty()
                val text = "$name $notes"
                var importedLevel = ProtectionLevel.NORMAL
                // Of all protection rows for the id, the highest rank wins. NORMAL is the floor.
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
                    importedLevel = ProtectionLevel.LOCKED
                    c.protectedByText++
                } else if (nestWords.any { text.lowercase().contains(it) } &&
                    importedLevel == ProtectionLevel.NORMAL
                ) {
                    importedLevel = ProtectionLevel.PROTECTED
                    c.protectedByText++
                }
                val now = System.currentTimeMillis()
                val imported = spotWith(
                    Spot(id, name, "", importedLevel, importedBreeding, now, now),
                    remoteFieldsForNewSpot + ("name" to name),
                )
                // final guard under the data lock: a deletion may have arrived while the row was fetched
                var added = false
                // The spot is written only if it is still missing on the phone and still not
                // queued for deletion.
                synchronized(FieldNotesData.lock) {
                    val localExists = store.readAll().any { it.id == id }
                    if (!localExists && "spot:$id" !in pendingDeletes()) {
                        backupLocalOnce()
                        store.put(imported)
                        added = true
                    }
                }
                if (added) {
                    c.newSpots++
                    // a blank server name stays blank in the base
                    var baseFields = localFields(imported)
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
            // Offers are rebuilt on every run, so a spot that disappeared from the account stops
            // being offered.
            state.offers.clear()
            state.offers.putAll(offers)

            // --- sightings ---
            val localSightings = sightings.all()
            for (sighting in localSightings) {
                if (!uuid.matches(sighting.id) || sighting.species.isBlank()) {
                    c.invalid++
                    continue
                }
                // A sighting at a spot whose protection failed or was blocked is not uploaded.
                // Otherwise it could publish a location that lacks protection.
                if (sighting.spotId != null && sighting.spotId in unprotected) {
                    // the spot's protection failed; the sighting waits for the next run
                    c.waiting++
                    continue
                }
                val key = "sighting:${sighting.id}"
                val existing = remote[key]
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
                        state.webDeleted[key] = "${sighting.species} ${sighting.date}"
                    }
                    continue
                }
                state.webDeleted.remove(key)
                resolvedKeeps.add(key)
                val localFields = localFields(sighting)
                var pushed = sighting
                var pushedFields = localFields
                // A sighting unknown to the account skips merging and is uploaded with its local
                // fields. Its base becomes those fields.
                if (existing != null) {
                    val remoteFieldsForSighting =
                        remoteFields("sighting", sighting.id, existing, remote)
                    val choice = state.choices[key]?.takeIf { it.remote == remoteFieldsForSighting }
                    if (choice == null && key in state.choices) {
                        resolvedChoices.add(key)
                    }
                    val merge = mergeFields(
                        state.base[key], localFields, remoteFieldsForSighting, choice?.side
                    )
                    if (merge.conflicts.isNotEmpty()) {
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
                            if (fresh != sighting) {
                                aborted = true
                            } else {
                                backupLocalOnce()
                                sightings.put(imported)
                            }
                            Unit
                        }
                        if (aborted) {
                            continue
                        }
                        c.updated++
                        pushed = imported
                        pushedFields = merge.merged
                    }
                    if (choice != null) {
                        resolvedChoices.add(key)
                    }
                    if (merge.merged == remoteFieldsForSighting) {
                        // nothing to upload
                        state.base[key] = merge.merged
                        continue
                    }
                }
                val fields = sightingOwned(pushed)
                if (push(repository, "sighting", sighting.id, remote, c, fields,
                    ) { sightingPayload(pushed, fields, it) }
                ) {
                    // the pushed fields are the new base
                    state.base[key] = pushedFields
                }
            }
            // sightings only in the account are imported
            run {
                val localSightingIds = localSightings.map { it.id }.toSet()
                for ((key, row) in remote) {
                    if (!key.startsWith("sighting:") || row.deleted) {
                        continue
                    }
                    val id = key.substringAfter(':')
                    // Local ids come from the list read before the loop. The lock below guards
                    // against sightings added since.
                    if (id in localSightingIds || key in pendingDeletes()) {
                        continue
                    }
                    val fields = remoteFields("sighting", id, row, remote)
                    if (!uuid.matches(id)) {
                        c.invalid++
                        continue
                    }
                    val species = fields["species"].orEmpty()
                    val date = fields["date"].orEmpty()
                    // Imported sightings need both species and date. Rows missing either are
                    // counted invalid and never stored.
                    if (species.isBlank() || date.isBlank()) {
                        c.invalid++
                        continue
                    }
                    // The placeholder sighting only supplies defaults. The account's fields
                    // replace them in sightingWith.
                    val imported = sightingWith(
                        Sighting(
                            id, "", "", "", 1, "", null, null, "",
                            System.currentTimeMillis(),
                        ),
                        fields,
                    )
                    var added = false
                    synchronized(FieldNotesData.lock) {
                        val onPhone = sightings.all().any { it.id == id }
                        if (!onPhone && key !in pendingDeletes()) {
                            backupLocalOnce()
                            sightings.put(imported)
                            added = true
                        }
                    }
                    if (added) {
                        c.newSightings++
                        state.base[key] = fields
                    }
                }
            }
            // re-read the account and raise local protection from its protection rows
            // without rewriting coordinates or notes
            refreshRemote()
            // Ids are read after the imports above, so newly imported spots are raised too.
            val raiseTargets = store.readAll().map { it.id }
            for (spotId in raiseTargets) {
                val protectionRows = protectionRows(remote, spotId).map { it.second }
                if (protectionRows.none { !it.deleted }) {
                    continue
                }
                // re-read the spot under the lock: an edit or deletion may have run inside the gap
                synchronized(FieldNotesData.lock) {
                    // The spot may have been deleted since the ids were read. In that case nothing
                    // is written.
                    val current = store.readAll().find { it.id == spotId } ?: return@synchronized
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
                    // The breeding-site flag is only ever switched on from the account, never off.
                    val breeding = current.breedingSite || protectionRows.any {
                        !it.deleted && it.payload.optBoolean("breedingSite", false)
                    }
                    val needsLevel = level.rank > current.effectiveLevel.rank
                    val needsBreeding = breeding != current.breedingSite
                    if (needsLevel || needsBreeding) {
                        backupLocalOnce()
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
            // Entries deleted on the phone during this run must not leave conflicts or deletion
            // prompts pointing at nothing.
            state.conflicts.keys.retainAll(stillLocal)
            state.webDeleted.keys.retainAll(stillLocal)

            // --- persist atomically ---
            syncState.change { st ->
                st.account = state.account
                // Saving a finished run clears the other-account flag set by an earlier refusal.
                st.otherAccount = false
                st.base.clear()
                st.base.putAll(state.base)
                st.conflicts.clear()
                // a conflict already answered by a choice this run did not consume is dropped
                st.conflicts.putAll(state.conflicts.filterKeys {
                    !(it in st.choices && it !in resolvedChoices)
                })
                st.webDeleted.clear()
                st.webDeleted.putAll(state.webDeleted.filterKeys {
                    // Keys the user already answered with keep or restore are not prompted again.
                    it !in st.kept && it !in st.restore
                })
                st.offers.clear()
                st.offers.putAll(state.offers.filterKeys {
                    it !in st.approved && it !in st.declined
                })
                // Only choices, restores and keeps actually used in this run are removed. Answers
                // given while the run was in progress stay.
                st.choices.keys.removeAll(resolvedChoices)
                st.restore.removeAll(resolvedRestores)
                st.kept.removeAll(resolvedKeeps)
            }
            // The report reads the saved state, so its counts match what the user will see.
            state = syncState.read()

            // --- report ---
            val spotCount = store.readAll().count { remote["spot:${it.id}"]?.deleted == false }
            val sightingCount = sightings.all().count { remote["sighting:${it.id}"]?.deleted == false }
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
            // A 409 on a deletion or upload is retried next run and does not mark the run as
            // failed. Failed writes, missing protections and blocked spots do.
            val ok = c.failed == 0 && c.unprotected == 0 && c.blocked == 0
            finish(ctx, ok, parts.joinToString("\n"), c.raised)
        } catch (e: UnauthorizedException) {
            finish(
                ctx, false,
                "Abgleich nicht möglich: Die Anmeldung ist abgelaufen. Bitte melde dich " +
                    "neu an. Deine Daten auf dem Handy bleiben erhalten.",
            )
        } catch (e: IOException) {
            finish(
                ctx, false,
                "Kein Netz oder der Server ist gerade nicht erreichbar. Alles bleibt auf " +
                    "dem Handy und wird später abgeglichen.",
            )
        } catch (e: Exception) {
            finish(
                ctx, false,
                "Abgleich nicht abgeschlossen: ${e.message ?: "unbekannter Fehler"}. " +
                    "Deine Daten auf dem Handy bleiben erhalten.",
            )
        }
    }

}
