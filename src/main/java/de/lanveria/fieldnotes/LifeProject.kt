/*
 * An immutable personal project record holding free-text fields, step and purchase checklists,
 * notes and a last-update time.
 */
package de.lanveria.fieldnotes

data class LifeProject(
    val id: String,
    val title: String,
    val kind: String,
    val status: String,
    val goal: String,
    val budget: String,
    val start: String,
    val due: String,
    val steps: List<ChecklistItem>,
    val buy: List<ChecklistItem>,
    val notes: String,
    val updatedAt: Long,
)
