/*
 * Pairs a side label with a remote map of string fields.
 */
package de.lanveria.fieldnotes

data class SyncChoice(val side: String, val remote: Map<String, String>)
