// Stand-in for ML Kit's barcode scanning, which needs Google Play services: it hands the work on to
// ZXing, which really decodes the QR codes in the bitmap.
package com.google.mlkit.vision.barcode

import com.google.android.gms.tasks.Task
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.common.InputImage
import com.google.zxing.BinaryBitmap
import com.google.zxing.NotFoundException
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.multi.qrcode.QRCodeMultiReader
import java.io.Closeable

class BarcodeScannerOptions private constructor(val formats: List<Int>) {
    class Builder {
        private var formats = listOf<Int>()
        fun setBarcodeFormats(format: Int, vararg more: Int): Builder = apply { formats = listOf(format) + more.toList() }
        fun build() = BarcodeScannerOptions(formats)
    }
}

class BarcodeScanner internal constructor(private val options: BarcodeScannerOptions) : Closeable {
    fun process(image: InputImage): Task<List<Barcode>> = Task(runCatching {
        val bmp = image.bitmap
        val pixels = IntArray(bmp.width * bmp.height)
        bmp.getPixels(pixels, 0, bmp.width, 0, 0, bmp.width, bmp.height)
        val source = BinaryBitmap(HybridBinarizer(RGBLuminanceSource(bmp.width, bmp.height, pixels)))
        try {
            // Decodes only QR codes whatever formats the options name, unlike ML Kit, which scans
            // for the formats set on the options.
            QRCodeMultiReader().decodeMultiple(source).map { Barcode(it.text) }
        } catch (_: NotFoundException) {
            emptyList()
        }
    })

    override fun close() {}
}

object BarcodeScanning {
    fun getClient(options: BarcodeScannerOptions): BarcodeScanner = BarcodeScanner(options)
}
