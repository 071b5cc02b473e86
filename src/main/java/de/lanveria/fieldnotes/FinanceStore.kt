/*
 * Keeps all bookings as one JSON array in a file in the app's files directory. put and delete read
 * the whole list strictly, change it in memory and hand it to write, which replaces the file.
 * syncOrder mirrors an order record into one expense booking whose id is "order-" plus the record
 * id, creating, updating or deleting it from the record's status and price. Top-level helpers hold
 * the category lists and convert between cents and German amount text.
 */
package de.lanveria.fieldnotes

import android.content.Context
import java.io.File
import java.math.BigDecimal
import java.math.RoundingMode
import java.util.Locale
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

class FinanceStore(context: Context) {
    private val file = File(context.applicationContext.filesDir, "fieldnotes_finance.json")

    fun all(strict: Boolean = false): List<Booking> {
        // A missing file, unreadable JSON or a record without "id" all yield an empty list. With
        // strict, as put and delete read, the error is thrown, so no write replaces the file.
        return runCatching {
            // runCatching is inline, so this returns from all() itself, and a missing file counts
            // as empty even with strict.
            if (!file.exists()) return emptyList()
            buildList {
                val arr = JSONArray(file.readText())
                for (i in 0 until arr.length()) {
                    val o = arr.getJSONObject(i)
                    // Missing fields fall back to "out", 0 or empty text; a blank projectId
                    // becomes null, and a date parseDeDate cannot read is kept as stored.
                    add(
                        Booking(
                            id = o.getString("id"),
                            kind = o.optString("kind", "out"),
                            cents = o.optLong("cents"),
                            date = o.optString("date").let { parseDeDate(it) ?: it },
                            party = o.optString("party"),
                            category = o.optString("category"),
                            purpose = o.optString("purpose"),
                            link = o.optString("link"),
                            projectId = o.optString("projectId").ifBlank { null },
                            createdAt = o.optLong("createdAt"),
                            receipt = o.optString("receipt")
                        )
                    )
                }
            }
        }.getOrElse { if (strict) throw it else emptyList() }
    }

    /**
     * Anything but "in" gets the expense list's first category; the draft is not stored until put.
     */
    fun newBooking(kind: String) = Booking(
        UUID.randomUUID().toString(), kind, 0L, todayIso(),
        "", (if (kind == "in") incomeCategories else expenseCategories).first(),
        "", "", null, System.currentTimeMillis()
    )

    /**
     * Filtering by id first keeps one booking per id, with the new one moved to the end.
     */
    fun put(b: Booking) = write(all(strict = true).filter { it.id != b.id } + b)
    fun delete(id: String) {
        // An empty receipt name means there is no receipt file to delete.
        all().firstOrNull { it.id == id }?.receipt?.takeIf { it.isNotBlank() }
            ?.let { receiptFile(context, it).delete() }
        write(all(strict = true).filter { it.id != id })
    }

    fun syncOrder(rec: Rec) {
        val orderBookingId = "order-${rec.id}"
        val amount = parseAmountCents(rec.values["preis"].orEmpty())
        // Example: status "Bestellt" with preis "12,50" keeps a booking of 1250 cents; another
        // status, or a price of "0" or "", removes it.
        val shouldExist = rec.values["status"] in listOf("Bestellt", "Unterwegs", "Geliefert") && amount != null
        val existing = all().firstOrNull { it.id == orderBookingId }
        if (!shouldExist) {
            if (existing != null) delete(orderBookingId)
            return
        }
        val product = rec.values["produkt"].orEmpty()
        // New bookings get their category guessed from keywords in the product name.
        val category = existing?.category ?: run {
            // A plain substring test, so "Sony Objektiv 50mm" matches "objektiv".
            val lowerProduct = product.lowercase(Locale.ROOT)
            val keywords = listOf(
                "objektiv", "kamera", "stativ", "filter", "akku", "speicher",
                "sd-karte", "blitz", "gimbal", "drohne", "mikrofon"
            )
            if (keywords.any { lowerProduct.contains(it) }) "Kamera, Objektive und Zubehör" else "Sonstige Ausgaben"
        }
        // Tries a German date, then a value already in ISO form, then the existing booking's date,
        // then today.
        val date = parseDeDate(rec.values["bestelldatum"].orEmpty())
            ?: rec.values["bestelldatum"]?.takeIf { it.matches(Regex("^\\d{4}-\\d{2}-\\d{2}$")) }
            ?: existing?.date
            ?: todayIso()
        // amount is non-null because shouldExist required it; createdAt and receipt carry over so
        // re-syncing keeps them.
        put(
            Booking(
                id = orderBookingId,
                kind = "out",
                cents = amount!!,
                date = date,
                party = rec.values["haendler"].orEmpty(),
                category = category,
                purpose = product,
                link = if (rec.projectId == null) "Notes" else "Creator",
                projectId = rec.projectId,
                createdAt = existing?.createdAt ?: System.currentTimeMillis(),
                receipt = existing?.receipt.orEmpty()
            )
        )
    }

    fun removeOrder(recId: String) {
        if (all().any { it.id == "order-${recId}" }) delete("order-${recId}")
    }

    fun clear() {
        file.delete()
        receiptsDir(context).deleteRecursively()
    }

    /**
     * Methods use this application context; it is set during construction, before any method can
     * run.
     */
    private val context = context.applicationContext

    // Writes to a temporary file first, then renames it over the store file.
    private fun write(list: List<Booking>) {
        val arr = JSONArray()
        // A null projectId is stored as "", which all() reads back as null.
        list.forEach {
            arr.put(
                JSONObject()
                    .put("id", it.id).put("kind", it.kind).put("cents", it.cents)
                    .put("date", it.date).put("party", it.party).put("category", it.category)
                    .put("purpose", it.purpose).put("link", it.link)
                    .put("projectId", it.projectId.orEmpty()).put("createdAt", it.createdAt)
                    .put("receipt", it.receipt)
            )
        }
        val tmp = File(file.parentFile, "${file.name}.tmp")
        tmp.writeText(arr.toString())
        tmp.renameTo(file)
    }
}

/** Feste Vorschlagslisten für das Kategorisieren. */
val incomeCategories = listOf(
    "Gehalt",
    "Creator-Einnahmen",
    "Verkauf von Ausrüstung",
    "Sonstige Einnahmen",
)
/**
 * newBooking takes the first entry as the expense default, and both categories syncOrder assigns
 * are entries here.
 */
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
    // Example: -123456 gives "−1.234,56 €", with a typographic minus rather than a hyphen.
    val a = kotlin.math.abs(cents)
    val s = String.format(Locale.GERMANY, "%,d", a / 100)
    val sign = if (cents < 0) "−" else ""
    return "$sign$s," + String.format(Locale.GERMANY, "%02d", a % 100) + " €"
}

/** Cent als Zahl ohne Währungszeichen: 12345 -> "123,45" (für Felder und den Beleg). */
fun plainAmount(cents: Long): String {
    // 705 gives "7,05"; unlike formatMoney there are no thousands separators.
    return "${cents / 100},${String.format(Locale.GERMANY, "%02d", cents % 100)}"
}

/** Liest einen eingetippten Betrag ("12,34", "12.5", "1.234,56") als Cent. Ungültig oder nicht positiv: null. */
fun parseAmountCents(text: String): Long? {
    val t = text.trim().replace("€", "").replace(" ", "")
    if (t.isEmpty()) return null
    // With a comma, dots are thousands separators: "1.234,56" becomes 1234.56. Without one, a dot
    // is the decimal point, so "1.234" is 1.234 and rounds half up to 123 cents.
    val normalized = if (t.contains(',')) t.replace(".", "").replace(',', '.') else t
    val dec = normalized.toBigDecimalOrNull() ?: return null
    if (dec.signum() <= 0) return null
    return dec.multiply(BigDecimal(100)).setScale(0, RoundingMode.HALF_UP).toLong()
}
