package de.lanveria.fieldnotes

/**
 * Inhalt eines Zahlungs-QRs. [cents] ist der Betrag in Cent — oder null, wenn
 * keiner im Code stand.
 */
data class QrPayment(
    val cents: Long?,
    val party: String,
    val purpose: String,
)
