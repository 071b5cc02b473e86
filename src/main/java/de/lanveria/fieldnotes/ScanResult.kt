/*
 * Holds one scan's optional amount in cents, optional date and category, and a required party.
 */
package de.lanveria.fieldnotes

data class ScanResult(
    val cents: Long?,
    val date: String?,
    val party: String,
    val category: String?
)
