/*
 * Turns receipt photos, PDFs and payment QR codes into suggested amount, date, partner and
 * category, all on the device. Incoming images and PDFs are stored in a private receipts folder
 * under an ID-based name, and stored files are later loaded back as bitmaps, with a PDF's first
 * page rendered. ML Kit text recognition and QR scanning are each wrapped as a suspend call over
 * one bitmap. QR payloads go to parseQrPayment and OCR text goes to parseReceiptText, and both
 * parsers are pure string functions.
 */
package de.lanveria.fieldnotes

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.pdf.PdfRenderer
import android.net.Uri
import android.os.ParcelFileDescriptor

import com.google.mlkit.vision.barcode.BarcodeScannerOptions
import com.google.mlkit.vision.barcode.BarcodeScanning
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.TextRecognition
import com.google.mlkit.vision.text.latin.TextRecognizerOptions

import java.io.File
import java.io.FileOutputStream
import java.util.Calendar

import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine

// Foto/PDF/QR → Vorschläge (lokal, ohne Netz).

fun receiptsDir(context: Context): File =
    File(context.applicationContext.filesDir, "receipts").apply { mkdirs() }

/**
 * Going through receiptsDir creates the folder if it is missing, so a caller can write to the
 * returned file straight away.
 */
fun receiptFile(context: Context, name: String) = File(receiptsDir(context), name)

/** Bild von einer URI laden, EXIF-gedreht + grob verkleinert. */
fun decodeUri(context: Context, uri: Uri, maxSide: Int = 2400): Bitmap? = runCatching {
    // This first pass only reads the dimensions into o. The stream is then reopened for the real
    // decode because this pass has consumed it.
    val o = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, o) }
    // Picks the smallest power of two that brings the longer side to maxSide or below. For
    // example, a 4000 px side gives 4000/1 = 4000, which is too big, and then 4000/2 = 2000, so
    // sample is 2.
    val sample = generateSequence(1) { it * 2 }.firstOrNull { s ->
        maxOf(o.outWidth, o.outHeight) / s <= maxSide
    } ?: 1
    // If the URI cannot be opened or the decode yields nothing, the whole function returns null.
    var bmp = context.contentResolver.openInputStream(uri)?.use {
        BitmapFactory.decodeStream(it, null, BitmapFactory.Options().apply { inSampleSize = sample })
    } ?: return@runCatching null
    // EXIF-Rotation anwenden — best effort
    val orient = runCatching {
        // A third read of the stream just for EXIF. Any failure leaves orient null, which falls
        // through to no rotation.
        context.contentResolver.openInputStream(uri)?.use {
            android.media.ExifInterface(it).getAttributeInt(
                android.media.ExifInterface.TAG_ORIENTATION,
                android.media.ExifInterface.ORIENTATION_NORMAL,
            )
        }
    }.getOrNull()
    // Only the three pure rotations are handled; every other orientation value, including the
    // mirrored ones, keeps the bitmap as decoded.
    val deg = when (orient) {
        android.media.ExifInterface.ORIENTATION_ROTATE_90 -> 90f
        android.media.ExifInterface.ORIENTATION_ROTATE_180 -> 180f
        android.media.ExifInterface.ORIENTATION_ROTATE_270 -> 270f
        else -> 0f
    }
    if (deg != 0f) bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.width, bmp.height,
        android.graphics.Matrix().apply { postRotate(deg) }, true)
    bmp
}.getOrNull()

/** Beleg als JPEG (Qualität 85) unter der ID ablegen. */
fun saveReceiptJpeg(context: Context, bmp: Bitmap, id: String): String {
    // The returned name, not a path, is what loadReceiptBitmap later resolves inside the receipts
    // folder. An existing file with the same ID is overwritten.
    val name = "$id.jpg"
    FileOutputStream(receiptFile(context, name)).use {
        bmp.compress(Bitmap.CompressFormat.JPEG, 85, it)
    }
    return name
}

/** Original-PDF ablegen. */
fun copyReceiptPdf(context: Context, uri: Uri, id: String): String {
    // If the URI cannot be opened, nothing is written but the name is still returned, and
    // loadReceiptBitmap then finds no file for it.
    val name = "$id.pdf"
    context.contentResolver.openInputStream(uri)?.use { input ->
        FileOutputStream(receiptFile(context, name)).use { out -> input.copyTo(out) }
    }
    return name
}

/**
 * Any exception, such as a file that is not a PDF, ends up as null through runCatching.
 */
fun renderPdfFirstPage(file: File, width: Int = 1600): Bitmap? = runCatching {
    ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY).use { fd ->
        PdfRenderer(fd).use { renderer ->
            if (renderer.pageCount == 0) return@runCatching null
            renderer.openPage(0).use { page ->
                val h = (page.height * (width.toFloat() / page.width)).toInt().coerceAtLeast(1)
                val bmp = Bitmap.createBitmap(width, h, Bitmap.Config.ARGB_8888)
                // The white fill gives pages without their own background an opaque white ground
                // for OCR instead of transparent pixels.
                bmp.eraseColor(android.graphics.Color.WHITE)
                page.render(bmp, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
                bmp
            }
        }
    }
}.getOrNull()

/** Bitmap eines abgelegten Belegs (PDF → erste Seite). */
fun loadReceiptBitmap(context: Context, name: String): Bitmap? {
    val f = receiptFile(context, name)
    if (!f.exists()) return null
    // The extension, compared case-insensitively, decides the path; every other name is decoded as
    // an image.
    return if (name.endsWith(".pdf", true)) renderPdfFirstPage(f)
    else BitmapFactory.decodeFile(f.path)
}

// ── ML Kit: OCR ──────────────────────────────────────────────────────

suspend fun recognizeText(bmp: Bitmap): String = suspendCoroutine { cont ->
    val client = TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS)
    // Rotation 0 is passed because decodeUri has already applied the EXIF rotation. The complete
    // listener closes the client after either success or failure.
    client.process(InputImage.fromBitmap(bmp, 0))
        .addOnSuccessListener { cont.resume(it.text) }
        .addOnFailureListener { cont.resumeWithException(it) }
        .addOnCompleteListener { client.close() }
}

// ── ML Kit: QR/Barcode ───────────────────────────────────────────────

suspend fun findQrPayloads(bmp: Bitmap): List<String> = suspendCoroutine { cont ->
    val client = BarcodeScanning.getClient(
        BarcodeScannerOptions.Builder().setBarcodeFormats(Barcode.FORMAT_QR_CODE).build()
    )
    // Here a failure resumes with an empty list instead of throwing, unlike recognizeText, so a
    // failed QR scan does not abort the caller. Codes without raw text are dropped.
    client.process(InputImage.fromBitmap(bmp, 0))
        .addOnSuccessListener { list ->
            cont.resume(list.mapNotNull { it.rawValue })
        }
        .addOnFailureListener { cont.resume(emptyList()) }
        .addOnCompleteListener { client.close() }
}

/** QR-Zahlungscodes mit fester Textlayout-Semantik (nicht "auf Verdacht"). */
fun parseQrPayment(raw: String): QrPayment? {
    // Removing CR lets CRLF and LF payloads split the same way.
    val lines = raw.replace("\r", "").split("\n").map { it.trim() }
    // Girocode (BCD): Betrag in Zeile 7 (Index), Name in Zeile 5.
    if (lines.firstOrNull() == "BCD" && lines.size >= 8) {
        // Strips a leading currency marker, so "EUR12.50" reaches parseAmountCents as "12.50".
        val cents = parseAmountCents(lines[7].removePrefix("EUR").removePrefix("eur"))
        // Verwendungszweck = Index 10, ist der leer, dann Index 9.
        val name = lines[5]
        val text = lines.getOrNull(10)?.takeIf { it.isNotBlank() }
            ?: lines.getOrNull(9).orEmpty()
        return QrPayment(cents, name, text)
    }
    // Swiss QR bill: Name an Index 5, Betrag an Index 18.
    if (lines.firstOrNull() == "SPC" && lines.size > 19) {
        // The payload needs more than 19 lines, and the remittance text is always left empty.
        return QrPayment(parseAmountCents(lines[18]), lines[5], "")
    }
    // Kassenbeleg-QR: V0;…;Kassenbeleg-V1;<Typ>^<Beträge>;…
    if (raw.startsWith("V0;") && raw.contains("Kassenbeleg-V1")) {
        // Die durch "_" getrennten Beträge nach dem "^" werden summiert.
        val brutto = raw.substringAfter("Kassenbeleg-V1;").substringBefore(";")
            .split("^").getOrNull(1)
            ?.split("_")?.fold(java.math.BigDecimal.ZERO) { acc, s ->
                acc.add(s.trim().toBigDecimalOrNull() ?: java.math.BigDecimal.ZERO)
            }
        // For example, "Beleg^10.00_5.50_0.00" gives the parts 10.00, 5.50 and 0.00, which sum to
        // 15.50, so cents is 1550. Unparsable parts count as zero, and a total of zero or less
        // yields null.
        val cents = brutto?.multiply(java.math.BigDecimal(100))
            ?.setScale(0, java.math.RoundingMode.HALF_UP)?.toLong()
            ?.takeIf { it > 0 }
        return cents?.let { QrPayment(it, "", "") }
    }
    // Any other payload is not treated as a payment.
    return null
}

// ── Beleg-Erkennung ──────────────────────────────────────────────────

// Beträge im dt. Belegformat (1.234,56); kein Treffer direkt nach einer
// Ziffer, einem Punkt oder Komma: "(?<![\d.,])".
private val amountRx = Regex("""(?<![\d.,])(\d{1,3}(?:\.\d{3})+|\d+),(\d{2})(?!\d)""")
/**
 * Day.month.year with a two- or four-digit year, not embedded in a longer digit run.
 */
private val dateRx = Regex("""(?<!\d)(\d{1,2})\.(\d{1,2})\.(\d{4}|\d{2})(?!\d)""")

// Summen-Kandidaten NUR unter diesen Begriffen.
private val totalRx = Regex(
    """(?i)(summe|gesamt|total|zu zahlen|zahlbetrag|rechnungsbetrag|endbetrag|bruttobetrag|brutto)"""
)
// Steuerzeilen, Netto, Bar, Rückgeld.
private val skipRx = Regex("""(?i)(gegeben|rückgeld|rueckgeld|bar\b|mwst|ust|netto)""")

/**
 * The first brand found anywhere in the text becomes the partner, capitalized.
 */
private val brandRx = Regex(
    """(?i)\b(lidl|aldi|rewe|edeka|kaufland|penny|netto|rossmann|amazon|mediamarkt|saturn|ikea|obi|hornbach|bauhaus|calumet)\b"""
)

// Kategorie-Vorschläge aus dem OCR-Text.
private val groceryRx = Regex("""(?i)\b(lidl|aldi|rewe|edeka|kaufland|penny|netto|rossmann)\b""")
/**
 * No word boundaries here, so a term also matches inside longer words.
 */
private val cameraRx = Regex("""(?i)(kamera|objektiv|calumet|sigma|tamron|nikon|canon|stativ|speicherkarte)""")
private val softwareRx = Regex("""(?i)(software|lizenz|abonnement|adobe|subscription)""")

/**
 * Drops the thousands dots and joins in the decimals, so "1.234,56" becomes "1234" + "56" =
 * 123456.
 */
private fun cents(m: MatchResult): Long =
    (m.groupValues[1].replace(".", "") + m.groupValues[2]).toLong()

fun parseReceiptText(text: String): ScanResult {
    val lines = text.lines().map { it.trim() }.filter { it.isNotBlank() }

    // Zahlbetrag: Beträge in der Summenzeile; steht dort keiner, zählen
    // die Beträge der nächsten Zeile.
    val totals = mutableListOf<Long>()
    // Only lines that contain a total keyword contribute to totals.
    lines.forEachIndexed { i, line ->
        if (!totalRx.containsMatchIn(line)) return@forEachIndexed
        val sameLine = amountRx.findAll(line).map(::cents).toList()
        // A keyword line without an amount takes the amounts of the next line, so "Summe" followed
        // by "12,99" yields 1299.
        val found = if (sameLine.isNotEmpty()) sameLine
        else lines.getOrNull(i + 1)?.let { next -> amountRx.findAll(next).map(::cents).toList() }
            .orEmpty()
        // Every keyword line adds its amounts, and the largest one in range wins below.
        totals += found
    }
    // Fallback: größter Betrag aus Zeilen, die nicht nach Steuer/Bar klingen.
    val fallback = lines.filterNot { skipRx.containsMatchIn(it) }
        .flatMap { amountRx.findAll(it).map(::cents).toList() }
    // Nur Beträge von 0,01 bis 100.000,00 zählen.
    val cents = totals.filter { it in 1..10_000_000 }.maxOrNull()
        ?: fallback.filter { it in 1..10_000_000 }.maxOrNull()

    // Datum: erster plausibler dt. Datumstreffer.
    val year = Calendar.getInstance().get(Calendar.YEAR)
    // Two-digit years get 2000 added. Dates outside 2000 to next year, or with an impossible day
    // or month number, are skipped, and the first remaining match is formatted as yyyy-MM-dd.
    val date = dateRx.findAll(text).mapNotNull { m ->
        val d = m.groupValues[1].toInt(); val mo = m.groupValues[2].toInt()
        var y = m.groupValues[3].toInt()
        if (y < 100) y += 2000
        if (d in 1..31 && mo in 1..12 && y in 2000..year + 1) String.format("%04d-%02d-%02d", y, mo, d)
        else null
    }.firstOrNull()

    // Partner: bekannter Marke/Shop, sonst erste "namenhafte" Kopfzeile.
    val partner = brandRx.find(text)?.value?.replaceFirstChar { it.uppercase() }
        ?: lines.take(8).firstOrNull { l ->
            l.count { ch -> ch.isLetter() } >= 3 && !dateRx.containsMatchIn(l) &&
                l.count { ch -> ch.isDigit() } <= l.length / 3 && l.length in 3..40
        }.orEmpty()

    // Checks run in this order, so a text that matches both a grocery chain and camera terms is
    // filed as groceries.
    val category = when {
        groceryRx.containsMatchIn(text) -> "Lebensmittel und Einkäufe"
        cameraRx.containsMatchIn(text) -> "Kamera, Objektive und Zubehör"
        softwareRx.containsMatchIn(text) -> "Software und Abos"
        else -> null
    }
    // Any field stays null when nothing qualified; partner is at least an empty string.
    return ScanResult(cents, date, partner, category)
}
