/*
 * Holds three strings, type, ref and label; equality compares all three.
 */
package de.lanveria.fieldnotes

data class ProjectLink(val type: String, val ref: String, val label: String)
