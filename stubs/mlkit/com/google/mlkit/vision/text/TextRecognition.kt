// Stand-in for ML Kit's text recognition, which needs Google Play services. No text recognizer
// runs on this JVM host, so it finds no text: a receipt is then read from its QR code alone.
package com.google.mlkit.vision.text

import com.google.android.gms.tasks.Task
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.latin.TextRecognizerOptions

class Text(val text: String)

class TextRecognizer internal constructor() {
    fun process(image: InputImage): Task<Text> = Task(Result.success(Text("")))
}

object TextRecognition {
    fun getClient(options: TextRecognizerOptions): TextRecognizer = TextRecognizer()
}
