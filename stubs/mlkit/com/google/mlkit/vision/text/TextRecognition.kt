// Stand-in for ML Kit's text recognition, which needs Google Play services. It hands the work on to
// Debian's Tesseract (packages tesseract-ocr and tesseract-ocr-deu): the picture goes to a
// temporary PNG, `tesseract <png> stdout -l deu` reads it, and what it prints is the text. A run
// that fails makes the task fail, as the real recognizer's does.
package com.google.mlkit.vision.text

import android.graphics.Bitmap
import com.google.android.gms.tasks.Task
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.latin.TextRecognizerOptions
import java.io.Closeable
import java.io.File
import java.io.IOException

class Text(val text: String)

class TextRecognizer internal constructor() : Closeable {
    fun process(image: InputImage): Task<Text> = Task(runCatching {
        val png = File.createTempFile("ocr", ".png")
        try {
            png.outputStream().use { image.bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            val process = ProcessBuilder("tesseract", png.path, "stdout", "-l", "deu")
                .redirectError(ProcessBuilder.Redirect.DISCARD).start()
            val text = process.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
            if (process.waitFor() != 0) throw IOException("tesseract exited with ${process.exitValue()}")
            Text(text)
        } finally {
            png.delete()
        }
    })

    override fun close() {}
}

object TextRecognition {
    fun getClient(options: TextRecognizerOptions): TextRecognizer = TextRecognizer()
}
