package de.lanveria.fieldnotes

/** YouTube-Analysewerte EINES Videos. Alle Werte optional (manuell eintragbar). */
data class AnalyticsEntry(
    val id: String,
    val projectId: String?,
    val videoTitle: String,
    val date: String,                 // YYYY-MM-DD
    val views: Double?,
    val impressions: Double?,
    val ctr: Double?,
    val retention: Double?,
    val watchHours: Double?,          // Wiedergabezeit in Stunden
    val subsGained: Double?,
    val subsLost: Double?,
    val source: String,               // "YouTube Studio"
    val updatedAt: Long
)
