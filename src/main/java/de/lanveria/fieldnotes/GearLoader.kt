package de.lanveria.fieldnotes

import java.util.UUID

import org.json.JSONObject

/** Reads, caches and mutates gear. Only Field Notes-owned gear is editable. */
class GearLoader(
    private val repository: AccountRepository,
    private val cache: GearCache,
) {
    /** True when the gear item was created by this app and may be edited/deleted here. */
    fun isOwn(id: String): Boolean = id in cache.ownIds()

    /** Creates a gear item for [type] with the given [payload] and marks it as app-owned. */
    fun create(type: String, payload: JSONObject) {
        // New items always start at version 0 under a fresh random UUID.
        val id = UUID.randomUUID().toString()
        repository.saveGear(type, id, 0, payload)
        // Marked as own only after saveGear returned, so a failing save records no owned id.
        cache.addOwn(id)
    }

    /** Updates an existing own gear item. Refuses items this app does not own. */
    fun update(item: GearItem, payload: JSONObject) {
        // check throws IllegalStateException; the save and delete flows show this German message
        // to the user.
        check(isOwn(item.id)) { "Nur in Field Notes angelegte Geräte können hier geändert werden." }
        repository.saveGear(item.type, item.id, item.version, payload)
    }

    /** Marks an own gear item as deleted. Refuses items this app does not own. */
    fun delete(item: GearItem) {
        check(isOwn(item.id)) { "Nur in Field Notes angelegte Geräte können hier gelöscht werden." }
        // Deletion resends the stored payload unchanged, with only the deleted flag set.
        val payload = JSONObject(item.payload)
        repository.saveGear(item.type, item.id, item.version, payload, true)
    }

    /** Returns the cached gear list without fetching. */
    fun cached(): List<GearItem> = cache.read()

    /** Fetches fresh gear from the repository, updates the cache, and returns the list. */
    fun fetch(): List<GearItem> {
        val items = repository.listGear()
        // The cache is overwritten with the full list; if listGear throws, the cache keeps its old
        // contents.
        cache.write(items)
        return items
    }
}
