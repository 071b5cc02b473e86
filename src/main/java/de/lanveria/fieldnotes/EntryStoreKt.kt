@file:JvmName("EntryStoreKt")

package de.lanveria.fieldnotes

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

val repeatChoices = listOf(
    "" to "Keine",
    "daily" to "Täglich",
    "weekly" to "Wöchentlich",
    "monthly" to "Monatlich"
)

val noteCategories = listOf(
    "Natur und Beobachtung", "Ideen", "Technik und Ausrüstung", "Orte", "Privat", "Sonstiges"
)

// Steps the due date forward by the repeat interval until it lies after today.
fun nextDue(due: String, repeat: String): String {
    val fmt = SimpleDateFormat("yyyy-MM-dd", Locale.GERMANY)
    val cal = Calendar.getInstance()
    // A blank or unparsable due date starts from the current time.
    runCatching { if (due.isNotBlank()) cal.time = fmt.parse(due)!! }
    // Any repeat other than daily or weekly, including empty, steps one month.
    val field = when (repeat) {
        "daily" -> Calendar.DAY_OF_MONTH to 1
        "weekly" -> Calendar.DAY_OF_MONTH to 7
        else -> Calendar.MONTH to 1
    }
    val today = fmt.format(Date())
    do {
        cal.add(field.first, field.second)
    } while (fmt.format(cal.time) <= today)
    return fmt.format(cal.time)
}
