/*
 * UI tests for the PIN-locked finance area: setting a PIN and relocking, maintaining bookings and
 * their sums, turning scanned receipts into draft bookings, and sharing the year report as a PDF.
 * Receipts are generated in the cache directory as a QR-code image, a PDF with printed text, or a
 * drawn photo. Each file is returned through the captured picker result, and the test waits for
 * the draft fields before saving. Every finance test after the first starts by setting PIN 1234,
 * because the area is locked until a PIN exists.
 */
package de.lanveria.fieldnotes

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.net.Uri
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.Lifecycle
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.PDPageContentStream
import org.apache.pdfbox.pdmodel.common.PDRectangle
import org.apache.pdfbox.pdmodel.font.PDType1Font
import org.apache.pdfbox.pdmodel.font.Standard14Fonts
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * Native graphics make Bitmap and Canvas draw real pixels, so the code reading the QR code and
 * recognizing text has actual content to process.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class FinanceTest : AppTest() {
    private fun unlockFirstTime() {
        click("Finanzen")
        type("Neue PIN (mindestens 4 Ziffern)", "1234")
        type("PIN wiederholen", "1234")
        click("PIN festlegen")
    }

    private fun booking(button: String, amount: String, purpose: String) {
        click(button)
        type("Betrag in Euro", amount)
        type("Zweck", purpose)
        click("Speichern")
    }

    @Test
    fun theFirstVisitSetsAPinAWrongPinIsRefusedAndAStopLocksAgain() {
        launch()
        click("Finanzen")
        type("Neue PIN (mindestens 4 Ziffern)", "1234")
        type("PIN wiederholen", "4321")
        click("PIN festlegen")
        shows("Die beiden PINs stimmen nicht überein.")
        type("PIN wiederholen", "1234")
        click("PIN festlegen")
        shows("Saldo: 0,00 €", substring = true)
        // Moving the activity back to CREATED has to lock the finance area again, and resuming
        // then asks for the PIN.
        scenario.moveToState(Lifecycle.State.CREATED)
        assertFalse(FinanceLock.unlocked)
        scenario.moveToState(Lifecycle.State.RESUMED)
        type("PIN", "9999")
        click("Entsperren")
        shows("Falsche PIN.")
        type("PIN", "1234")
        click("Entsperren")
        shows("Saldo: 0,00 €", substring = true)
    }

    @Test
    fun bookingsAreAddedEditedAndDeletedWithTheirSums() {
        launch()
        unlockFirstTime()
        booking("＋ Einnahme", "100", "Vortrag")
        // The empty amount is refused, and the form stays open, so the amount is typed into the
        // same form afterwards.
        booking("＋ Ausgabe", "", "Stativ")
        shows("Bitte einen Betrag eingeben, zum Beispiel 12,34.")
        type("Betrag in Euro", "30,50")
        click("Speichern")
        // 100,00 € income minus 30,50 € expense gives 69,50 €.
        shows("Saldo: 69,50 €", substring = true)
        click("Stativ")
        type("Betrag in Euro", "40,50")
        click("Speichern")
        // Editing the expense to 40,50 € updates the expense sum.
        shows("Ausgaben: 40,50 €", substring = true)
        click("Stativ")
        click("Buchung löschen")
        click("Löschen")
        // With the expense deleted, only the 100,00 € income remains.
        shows("Saldo: 100,00 €", substring = true)
        assertEquals(listOf("Vortrag"), FinanceStore(ctx).all().map { it.purpose })
    }

    /** Hands [file] to the app as the document the scan's picker returned. */
    private fun scan(file: File) {
        click("🧾 Beleg scannen")
        // Takes the picker request that the scan button started and answers it with the file's
        // URI, as if the user had chosen that document.
        scenario.onActivity { a ->
            val request = shadowOf(a).nextStartedActivityForResult
            shadowOf(a).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        }
    }

    /** A Girocode for 49,90 € to "Fotoladen Müller". */
    private fun girocode(): Bitmap {
        val payload = "BCD\n002\n1\nSCT\nCOBADEFFXXX\nFotoladen Müller\nDE89370400440532013000\nEUR49.90\n\n\nRechnung 4711"
        val matrix = QRCodeWriter().encode(payload, BarcodeFormat.QR_CODE, 400, 400)
        val bmp = Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888)
        // Copies the QR matrix pixel by pixel into a black-and-white bitmap.
        for (x in 0 until 400) for (y in 0 until 400) bmp.setPixel(x, y, if (matrix[x, y]) Color.BLACK else Color.WHITE)
        return bmp
    }

    /** Waits until the draft's fields show [texts], saves it and returns the stored booking. */
    private fun savedDraft(vararg texts: String): Booking {
        // Recognition runs asynchronously, so each expected text is awaited in an editable field
        // before the draft is saved.
        texts.forEach { t -> rule.onNode(hasText(t) and hasSetTextAction()).let { assertTrue(waitFor { runCatching { it.assertExists() }.isSuccess }) } }
        click("Speichern")
        return FinanceStore(ctx).all().single()
    }

    private fun assertGirocodeDraftIsSaved() {
        val b = savedDraft("49,90", "Fotoladen Müller")
        // The amount 49.90 EUR in the payload becomes 4990 cents, and the payload's last line
        // becomes the purpose.
        assertEquals(Triple(4990L, "Fotoladen Müller", "Rechnung 4711"), Triple(b.cents, b.party, b.purpose))
        // The scanned file is kept as the booking's receipt.
        assertTrue(receiptFile(ctx, b.receipt).exists())
    }

    @Test
    fun aReceiptImageCarryingAGirocodeBecomesADraftBooking() {
        val file = File(ctx.cacheDir, "beleg.png").apply { outputStream().use { girocode().compress(Bitmap.CompressFormat.PNG, 100, it) } }
        launch()
        unlockFirstTime()
        scan(file)
        assertGirocodeDraftIsSaved()
    }

    @Test
    fun aPdfReceiptWithPrintedTextBecomesADraftBooking() {
        val file = File(ctx.cacheDir, "rechnung.pdf")
        PDDocument().use { doc ->
            val page = PDPage(PDRectangle.A4).also(doc::addPage)
            PDPageContentStream(doc, page).use { text ->
                text.beginText()
                // Standard Helvetica needs no embedded font file. Lines start at (60, 760) on the
                // A4 page, and each one moves 40 points down.
                text.setFont(PDType1Font(Standard14Fonts.FontName.HELVETICA), 20f)
                text.newLineAtOffset(60f, 760f)
                listOf("Calumet Rechnung 117", "14.03.2026", "Gesamt 49,00 EUR").forEach { text.showText(it); text.newLineAtOffset(0f, -40f) }
                text.endText()
            }
            doc.save(file)
        }
        launch()
        unlockFirstTime()
        scan(file)
        val b = savedDraft("49,00")
        // "Gesamt 49,00 EUR" must become 4900 cents, and "14.03.2026" must be stored as
        // "2026-03-14".
        assertEquals(Pair(4900L, "2026-03-14"), Pair(b.cents, b.date))
    }

    @Test
    fun aPhotoOfAPrintedReceiptIsReadByTextRecognition() {
        val bmp = Bitmap.createBitmap(900, 900, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.WHITE) }
        val paint = Paint().apply { color = Color.BLACK; textSize = 44f; isAntiAlias = true }
        listOf("Fotoladen Schmidt", "Marktstraße 3, Münster", "Stativ 23,45", "SUMME 23,45", "12.03.2026")
            .forEachIndexed { i, line -> Canvas(bmp).drawText(line, 60f, 120f + i * 110f, paint) }
        val file = File(ctx.cacheDir, "kassenbon.png").apply { outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) } }
        launch()
        unlockFirstTime()
        scan(file)
        val b = savedDraft("23,45")
        // The recognized date is stored in ISO form, and the first line becomes the party.
        assertEquals(listOf("2026-03-12", "Fotoladen Schmidt", "Kamera, Objektive und Zubehör"), listOf(b.date, b.party, b.category))
        assertEquals(2345L, b.cents)
    }

    @Test
    fun theYearReportIsWrittenWithItsBookingsAndShared() {
        val store = FinanceStore(ctx)
        // 120000 cents is the 1.200,00 € that the report text must contain.
        store.put(store.newBooking("in").copy(cents = 120000, purpose = "Vortrag"))
        launch()
        unlockFirstTime()
        // The button text carries the current year, which is the first four characters of the ISO
        // date.
        click("Jahresbericht ${todayIso().take(4)} als PDF teilen")
        val started = shadowOf(ctx as android.app.Application).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, started.action)
        // The share intent is wrapped in a chooser and sends a PDF through a content URI.
        val send = started.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals("application/pdf" to "content", send.type to send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!.scheme)
        // Sharing has to set suspendRelock on the finance lock.
        assertTrue(FinanceLock.suspendRelock)
        // The written report, read back through the renderer and the text recognition.
        val pdf = File(ctx.cacheDir, "reports/Jahresbericht-${todayIso().take(4)}.pdf")
        val text = runBlocking { recognizeText(renderPdfFirstPage(pdf)!!) }
        // The recognized text is passed as the assertion message, so a failure shows what was
        // read.
        assertTrue(text, text.contains("Jahresbericht") && text.contains("1.200,00"))
    }
}
