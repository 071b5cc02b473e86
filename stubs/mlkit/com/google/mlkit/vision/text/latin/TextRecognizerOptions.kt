// Stand-in for ML Kit's options of the Latin text recognizer.
package com.google.mlkit.vision.text.latin

class TextRecognizerOptions private constructor() {
    companion object {
        val DEFAULT_OPTIONS = TextRecognizerOptions()
    }
}
