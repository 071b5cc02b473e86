package de.lanveria.fieldnotes

/** Sync state (base = the values of the last common sync, per entry and field). */
class SyncState {
    var otherAccount: Boolean = false
    var account: String = ""
    /**
     * Insertion-ordered, so iteration follows the order in which entry ids were first stored;
     * putting an id again keeps its place.
     */
    val base: LinkedHashMap<String, Map<String, String>> = LinkedHashMap()

    // Open conflicts per entry id.
    val conflicts: LinkedHashMap<String, SyncConflict> = LinkedHashMap()

    // Chosen conflict resolutions per entry id.
    val choices: LinkedHashMap<String, SyncChoice> = LinkedHashMap()

    // Entries deleted on the web, by entry id.
    val webDeleted: LinkedHashMap<String, String> = LinkedHashMap()

    /**
     * Insertion-ordered set: a repeated id is ignored and keeps its first position.
     */
    val kept: LinkedHashSet<String> = LinkedHashSet()

    val restore: LinkedHashSet<String> = LinkedHashSet()

    // Share offers per entry id.
    val offers: LinkedHashMap<String, String> = LinkedHashMap()

    // Entries whose offer was approved.
    val approved: LinkedHashSet<String> = LinkedHashSet()

    // Declined offers per entry id.
    val declined: LinkedHashMap<String, String> = LinkedHashMap()
}
