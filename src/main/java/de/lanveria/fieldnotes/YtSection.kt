/*
 * Result of one section; loadYtSection sets either rows or error, the other null.
 */
package de.lanveria.fieldnotes

data class YtSection(val rows: List<List<Any?>>? = null, val error: String? = null)
