/*
 * Builds a multi-page A4 year report PDF from the bookings and offers it for sharing.
 * createYearReportPdf keeps the bookings of one year and draws them section by section: summary,
 * months, categories, video projects, the full list and closing notes. Local helpers share one
 * mutable page, canvas and y cursor, and each drawing step first checks the space left, starting a
 * new page when the next line would pass the bottom limit. shareReportPdf sends the finished cache
 * file to other apps through a FileProvider URI and sets FinanceLock.suspendRelock before opening
 * the chooser.
 */
package de.lanveria.fieldnotes

import android.content.Context
import android.content.Intent
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.pdf.PdfDocument
import androidx.core.content.FileProvider
import java.io.File
import java.io.FileOutputStream
import java.util.Locale

// --- Jahresbericht als PDF, für den Steuerberater (mit mehreren Seiten) ---
// Dieser Bericht ist eine ZUSAMMENFASSUNG – keine Sicherheitskopie.
// Fotos/Belege werden vom PDF nicht eingebettet – der Bericht vermerkt sie nur bei den Buchungen.
fun createYearReportPdf(context: Context, year: String, all: List<Booking>, projectTitle: (String?) -> String?): File {
    // Keeps bookings whose date string starts with the year text and orders them by plain string
    // comparison.
    val bookings = all.filter { it.date.startsWith(year) }.sortedBy { it.date }
    val dir = File(context.cacheDir, "reports").apply { mkdirs() }
    // Alte Berichte aufräumen, damit der Ordner nicht wächst.
    dir.listFiles()?.forEach { it.delete() }
    val file = File(dir, "Jahresbericht-$year.pdf")

    val doc = PdfDocument()
    val pageW = 595 // A4 in PostScript-Punkten
    val pageH = 842
    val margin = 40f
    var pageNo = 0
    var page: PdfDocument.Page? = null
    var canvas = Canvas()
    var y = 0f
    // With a page height of 842 this is 802, so lines end at least 40 points above the page edge.
    val bottom = pageH - 40f

    val text = Paint().apply { isAntiAlias = true; textSize = 10f; color = 0xFF222222.toInt() }
    val bold = Paint(text).apply { typeface = Typeface.DEFAULT_BOLD }
    val big = Paint(text).apply { textSize = 20f; typeface = Typeface.DEFAULT_BOLD }
    val huge = Paint(text).apply { textSize = 13f; typeface = Typeface.DEFAULT_BOLD }
    val grey = Paint(text).apply { textSize = 8.5f; color = 0xFF666666.toInt() }
    val right = Paint(text).apply { textAlign = Paint.Align.RIGHT }
    val rightBold = Paint(bold).apply { textAlign = Paint.Align.RIGHT }

    // The open page is finished before the next one starts, because PdfDocument allows only one
    // open page at a time; page numbers count up from 1.
    fun newPage() {
        page?.let { doc.finishPage(it) }
        pageNo++
        page = doc.startPage(PdfDocument.PageInfo.Builder(pageW, pageH, pageNo).create())
        canvas = page!!.canvas
        y = margin
    }
    fun ensure(space: Float) {
        // For example, with y at 790 and space 14, 804 is past 802, so a new page begins and y
        // resets to the margin.
        if (page == null || y + space > bottom) { newPage() }
    }
    fun line(s: String, paint: Paint = text, lineHeight: Float = 14f) {
        ensure(lineHeight)
        // The baseline sits 10 points below y, so the text fills the line slot that starts at y.
        canvas.drawText(s, margin, y + 10f, paint)
        y += lineHeight
    }
    fun row(label: String, cents: Long, isBold: Boolean = false) {
        ensure(14f)
        // Linke Spalte: Kategorie / Kopf; rechte Spalte: Betrag (fest am rechten Rand).
        canvas.drawText(label.take(70), margin, y + 10f, if (isBold) bold else text)
        canvas.drawText(formatMoney(cents), pageW - margin, y + 10f, if (isBold) rightBold else right)
        y += 14f
    }
    // Does not check the space left; the next ensure call handles any overflow.
    fun gap(space: Float = 8f) { y += space }

    newPage()
    line("Jahresbericht $year", big, 28f)
    line("UN Field Notes · erstellt am ${formatDate(todayIso())} · Beträge in Euro", grey, 16f)
    gap()

    // Zusammenfassung
    line("Zusammenfassung", huge, 18f)
    row("Einnahmen", sumCents(bookings, "in"))
    row("Ausgaben", sumCents(bookings, "out"))
    row("Differenz", sumCents(bookings, "in") - sumCents(bookings, "out"), isBold = true)
    gap(12f)

    // Monate
    line("Monate", huge, 18f)
    // Builds keys such as "2024-01" to "2024-12" and keeps only months with at least one booking,
    // so empty months get no row.
    val months = (1..12).map { year + "-" + String.format(Locale.GERMANY, "%02d", it) }.filter { ym -> bookings.any { it.date.startsWith(ym) } }
    months.forEach { ym ->
        val mBookings = bookings.filter { it.date.startsWith(ym) }
        ensure(14f)
        canvas.drawText(monthNameDe(ym.takeLast(2).toInt()), margin, y + 10f, text)
        // Right-aligned at x 330, so the income column ends there while expenses end at the right
        // margin.
        canvas.drawText("Einnahmen ${formatMoney(sumCents(mBookings, "in"))}", 330f, y + 10f, right)
        canvas.drawText("Ausgaben ${formatMoney(sumCents(mBookings, "out"))}", pageW - margin, y + 10f, right)
        y += 14f
    }
    gap(12f)

    // Nach Kategorie (Einnahmen, dann Ausgaben)
    listOf("in" to "Einnahmen nach Kategorie", "out" to "Ausgaben nach Kategorie").forEach { (kind, title) ->
        line(title, huge, 18f)
        // Sums cents per category and sorts the largest totals first.
        val catRows = bookings.filter { it.kind == kind }.groupBy { it.category }
            .mapValues { it.value.sumOf { b -> b.cents } }.toList().sortedByDescending { it.second }
        if (catRows.isEmpty()) line("Keine Buchungen.", grey)
        catRows.forEach { (cat, cents) -> row(cat.ifBlank { "Ohne Kategorie" }, cents) }
        gap(10f)
    }

    // Videoprojekte
    val projRows = bookings.filter { it.projectId != null }.groupBy { it.projectId }
    // Bookings without a project id are left out, and the whole section is skipped when no booking
    // has one.
    if (projRows.isNotEmpty()) {
        line("Videoprojekte", huge, 18f)
        projRows.forEach { (pid, list) ->
            row("${projectTitle(pid) ?: "Gelöschtes Projekt"} (Ausgaben)", sumCents(list, "out"))
            // The expense row is drawn for every project; the income row only when that income is
            // above zero.
            if (sumCents(list, "in") > 0) row("${projectTitle(pid) ?: "Gelöschtes Projekt"} (Einnahmen)", sumCents(list, "in"))
        }
        gap(10f)
    }

    // Buchungsliste
    line("Alle Buchungen", huge, 18f)
    bookings.forEach { b ->
        ensure(26f)
        // Any kind other than "in" gets the minus sign.
        val sign = if (b.kind == "in") "+" else "−"
        canvas.drawText(formatDate(b.date), margin, y + 10f, text)
        canvas.drawText((b.party.ifBlank { b.category }).take(34), margin + 62f, y + 10f, text)
        canvas.drawText("$sign${formatMoney(b.cents)}", pageW - margin, y + 10f, right)
        y += 12f
        // Blank parts are dropped before joining, so a booking with only a category shows just
        // that category.
        val meta = listOf(b.category, b.purpose, projectTitle(b.projectId) ?: "", if (b.receipt.isNotBlank()) "Beleg liegt auf dem Handy" else "")
            .filter { it.isNotBlank() }.joinToString(" · ")
        canvas.drawText(meta.take(100), margin + 62f, y + 9f, grey)
        y += 12f
    }

    gap(14f)
    line("Hinweis: Dieser Bericht dient der Vorbereitung für den Steuerberater und ersetzt keine steuerliche Prüfung.", grey, 12f)
    line("Belege (Fotos, PDFs) sind nicht enthalten.", grey, 12f)

    // The last page must be finished before writeTo.
    page?.let { doc.finishPage(it) }
    FileOutputStream(file).use { doc.writeTo(it) }
    doc.close()
    return file
}

/**
 * Returns 0 for an empty list or when no booking has that kind.
 */
private fun sumCents(list: List<Booking>, kind: String): Long = list.filter { it.kind == kind }.sumOf { it.cents }

// Berichts-PDF über das Teilen-Menü senden oder speichern.
fun shareReportPdf(context: Context, file: File) {
    // The authority is the package name plus ".fileprovider", and the file must lie in a path that
    // provider exposes.
    val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
    val intent = Intent(Intent.ACTION_SEND).apply {
        type = "application/pdf"
        putExtra(Intent.EXTRA_STREAM, uri)
        // Gives the receiving app read access to this one URI.
        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }
    // Teilen öffnet ein anderes Fenster – kurz nicht neu sperren.
    FinanceLock.suspendRelock = true
    // NEW_TASK lets the chooser start from a context that is not an Activity.
    context.startActivity(Intent.createChooser(intent, "Jahresbericht senden oder speichern").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
}

/**
 * Months 1 to 12 map to German names; any other number gives an empty string.
 */
private fun monthNameDe(m: Int): String = listOf("Januar", "Februar", "März", "April", "Mai", "Juni", "Juli", "August", "September", "Oktober", "November", "Dezember").getOrElse(m - 1) { "" }
