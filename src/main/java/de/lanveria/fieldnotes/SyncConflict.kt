/*
 * Holds one conflicting key, its title, local and remote maps and field names.
 */
package de.lanveria.fieldnotes

data class SyncConflict(
    val key: String,
    val title: String,
    val local: Map<String, String>,
    val remote: Map<String, String>,
    val fields: List<String>,
)
