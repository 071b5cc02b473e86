// Stand-in for ML Kit's InputImage (ML Kit needs Google Play services, which no JVM host has):
// it only carries the bitmap to the scanner stand-ins.
package com.google.mlkit.vision.common

import android.graphics.Bitmap

class InputImage private constructor(val bitmap: Bitmap) {
    companion object {
        fun fromBitmap(bitmap: Bitmap, rotationDegrees: Int): InputImage = InputImage(bitmap)
    }
}
