package de.lanveria.fieldnotes

import java.math.BigDecimal
import java.math.RoundingMode
import java.util.Locale

/** Feste Vorschlagslisten für das Kategorisieren. */
val incomeCategories = listOf(
    "Gehalt",
    "Creator-Einnahmen",
    "Verkauf von Ausrüstung",
    "Sonstige Einnahmen",
)
val expenseCategories = listOf(
    "Lebensmittel und Einkäufe",
    "Miete und laufende Kosten",
    "Kamera, Objektive und Zubehör",
    "Software und Abos",
    "Creator-Projektkosten",
    "Sonstige Ausgaben",
)

// Beträge leben intern in Cent als Long, nie als Gleitkommazahl.

/** Formatiert Cent als deutschen Geldbetrag: 12345 -> "123,45 €". */
fun formatMoney(cents: Long): String {
    val a = kotlin.math.abs(cents)
    // German grouping uses dots, so 123456789 cents gives "1.234.567,89 €". The sign is handled
    // separately so division and remainder see a non-negative value.
    val s = String.format(Locale.GERMANY, "%,d", a / 100)
    val sign = if (cents < 0) "−" else ""
    return "$sign$s," + String.format(Locale.GERMANY, "%02d", a % 100) + " €"
}

/** Cent als Zahl ohne Währungszeichen: 12345 -> "123,45" (für Felder und den Beleg). */
fun plainAmount(cents: Long): String {
    return "${cents / 100},${String.format(Locale.GERMANY, "%02d", cents % 100)}"
}

/** Liest einen eingetippten Betrag ("12,34", "12.5", "1.234,56") als Cent. Ungültig oder nicht positiv: null. */
fun parseAmountCents(text: String): Long? {
    val t = text.trim().replace("€", "").replace(" ", "")
    if (t.isEmpty()) return null
    // With a comma, dots count as thousands separators: "1.234,56" becomes "1234.56", which is
    // 123456 cents. Without a comma, a dot is the decimal point: "12.5" is 1250 cents.
    val normalized = if (t.contains(',')) t.replace(".", "").replace(',', '.') else t
    val dec = normalized.toBigDecimalOrNull() ?: return null
    if (dec.signum() <= 0) return null
    // HALF_UP rounds a third decimal place: "0,005" is 1 cent.
    return dec.multiply(BigDecimal(100)).setScale(0, RoundingMode.HALF_UP).toLong()
}
