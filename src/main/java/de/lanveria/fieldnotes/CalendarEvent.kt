package de.lanveria.fieldnotes

// A calendar event, optionally bound to a project.
data class CalendarEvent(
    val id: String,
    val title: String,
    val date: String,
    val kind: String,
    val projectId: String?,
    val note: String,
    val done: Boolean,
    val updatedAt: Long,
)
