package de.lanveria.fieldnotes

// A dated appointment with a place, notes and reminders.
data class Appt(
    val id: String,
    val title: String,
    val description: String,
    val date: String,
    val time: String,
    val place: String,
    val notes: String,
    val reminders: List<Int>,
    val attended: Boolean,
    val updatedAt: Long
)
