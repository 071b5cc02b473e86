/*
 * Looks up to six addresses for a query text through a German-locale Geocoder.
 */
package de.lanveria.fieldnotes

import android.content.Context
import android.location.Address
import android.location.Geocoder
import java.util.Locale

@Suppress("DEPRECATION")
internal suspend fun findAddresses(context: Context, q: String): List<Address> {
    return try {
        Geocoder(context, Locale.GERMANY).getFromLocationName(q, 6) ?: emptyList()
    } catch (_: Exception) {
        // Any failure, like a null result, comes back as no match.
        emptyList()
    }
}
