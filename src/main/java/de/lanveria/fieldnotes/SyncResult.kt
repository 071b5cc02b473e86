/*
 * Groups four integer counts: pushed, deleted, pulled and removedLocal.
 */
package de.lanveria.fieldnotes

data class SyncResult(val pushed: Int, val deleted: Int, val pulled: Int, val removedLocal: Int)
