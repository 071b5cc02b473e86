/*
 * A checklist line: its text and whether it is ticked off.
 */
package de.lanveria.fieldnotes

data class ChecklistItem(val text: String, val done: Boolean)
