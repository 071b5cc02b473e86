/*
 * Bundles an id, lat and lon doubles, a bitmap and a center flag that defaults to false.
 */
package de.lanveria.fieldnotes

import android.graphics.Bitmap

class FlagItem(val id: String, val lat: Double, val lon: Double, val bmp: Bitmap, val center: Boolean = false)
