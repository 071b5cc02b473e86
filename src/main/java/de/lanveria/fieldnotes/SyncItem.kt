/*
 * Records an id, block, update time and deleted flag, false by default.
 */
package de.lanveria.fieldnotes

data class SyncItem(val id: String, val block: String, val updatedAt: Long, val deleted: Boolean = false)
