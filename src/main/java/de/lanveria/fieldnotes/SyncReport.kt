package de.lanveria.fieldnotes

/** Result of a sync run. */
data class SyncReport(val ok: Boolean, val message: String, val raised: Int = 0)
