// Stand-in for Android's PDF writer, whose native code Robolectric lacks ("document is closed!"):
// a Robolectric shadow of android.graphics.pdf.PdfDocument (registered in
// src/test/resources/robolectric.properties) that hands the PDF work on to PDFBox. Each started
// page hands out a Canvas on a white bitmap of twice the page's size, scaled so the code's point
// coordinates stay; writeTo writes a real PDF with one page per finished page, carrying its bitmap.
package fieldnotes.shadows

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.pdf.PdfDocument
import java.awt.image.BufferedImage
import java.io.OutputStream
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.PDPageContentStream
import org.apache.pdfbox.pdmodel.common.PDRectangle
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter.from

private const val SCALE = 2

@Implements(PdfDocument::class)
class ShadowPdfDocument {
    private val started = mutableMapOf<PdfDocument.Page, Bitmap>()
    private val finished = mutableListOf<Pair<PdfDocument.PageInfo, Bitmap>>()

    @Implementation
    fun startPage(info: PdfDocument.PageInfo): PdfDocument.Page {
        val bitmap = Bitmap.createBitmap(info.pageWidth * SCALE, info.pageHeight * SCALE, Bitmap.Config.ARGB_8888)
        bitmap.eraseColor(Color.WHITE)
        val canvas = Canvas(bitmap).apply { scale(SCALE.toFloat(), SCALE.toFloat()) }
        val page = ReflectionHelpers.callConstructor(PdfDocument.Page::class.java,
            from(Canvas::class.java, canvas), from(PdfDocument.PageInfo::class.java, info))
        started[page] = bitmap
        return page
    }

    @Implementation
    fun finishPage(page: PdfDocument.Page) {
        finished += page.info to started.remove(page)!!
    }

    @Implementation
    fun writeTo(out: OutputStream) {
        PDDocument().use { doc ->
            for ((info, bitmap) in finished) {
                val page = PDPage(PDRectangle(info.pageWidth.toFloat(), info.pageHeight.toFloat()))
                doc.addPage(page)
                val pixels = IntArray(bitmap.width * bitmap.height)
                bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
                val image = BufferedImage(bitmap.width, bitmap.height, BufferedImage.TYPE_INT_RGB)
                image.setRGB(0, 0, bitmap.width, bitmap.height, pixels, 0, bitmap.width)
                PDPageContentStream(doc, page).use {
                    it.drawImage(LosslessFactory.createFromImage(doc, image), 0f, 0f, page.mediaBox.width, page.mediaBox.height)
                }
            }
            doc.save(out)
        }
    }

    @Implementation
    fun close() {
        (started.values + finished.map { it.second }).forEach { it.recycle() }
        started.clear()
        finished.clear()
    }
}
