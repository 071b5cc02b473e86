/*
 * An immutable content idea with typed priority and status, and creation and update times stored
 * as Long.
 */
package de.lanveria.fieldnotes

data class Idea(
    val id: String,
    val title: String,
    val topic: String,
    val format: String,
    val description: String,
    val audience: String,
    val priority: Priority,
    val status: IdeaStatus,
    val notes: String,
    val createdAt: Long,
    val updatedAt: Long,
)
