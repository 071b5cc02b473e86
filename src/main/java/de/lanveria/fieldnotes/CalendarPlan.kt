package de.lanveria.fieldnotes

// A calendar plan holding dates per term, optionally bound to a project.
data class CalendarPlan(
    val id: String,
    val title: String,
    val dates: Map<String, String>,
    val projectId: String?,
    val note: String,
    val done: Boolean,
    val updatedAt: Long,
)
