/*
 * Numeric values keyed by string for startDate to endDate, plus the fetch time.
 */
package de.lanveria.fieldnotes

data class YtStats(
    val startDate: String,
    val endDate: String,
    val values: Map<String, Double>,
    val hasRows: Boolean,
    val fetchedAt: String,
)
