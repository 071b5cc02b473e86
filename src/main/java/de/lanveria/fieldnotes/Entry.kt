/*
 * Holds one note or task as stored in the JSON file; blank strings mean "not set".
 */
package de.lanveria.fieldnotes

data class Entry(
    val id: String,
    val kind: EntryKind,
    val title: String,
    val body: String,
    val done: Boolean,
    val createdAt: Long,
    val updatedAt: Long,
    val due: String = "",
    val repeat: String = "",
    val category: String = "",
    val projectId: String? = null
)
