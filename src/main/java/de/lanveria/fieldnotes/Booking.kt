package de.lanveria.fieldnotes

// One booking entry: an amount in cents with its date, party, category and purpose.
data class Booking(
    val id: String,
    val kind: String,
    val cents: Long,
    val date: String,
    val party: String,
    val category: String,
    val purpose: String,
    val link: String,
    val projectId: String?,
    val createdAt: Long,
    val receipt: String = ""
)
