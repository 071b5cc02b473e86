/*
 * Turns a location into the first address line of one geocoder match, in the German locale; any
 * failure or missing match gives null.
 */
package de.lanveria.fieldnotes

import android.content.Context
import android.location.Geocoder
import android.location.Location
import java.util.Locale

@Suppress("DEPRECATION")
internal suspend fun findPlaceName(context: Context, location: Location): String? =
    runCatching { Geocoder(context, Locale.GERMANY).getFromLocation(location.latitude, location.longitude, 1)?.firstOrNull()?.getAddressLine(0) }.getOrNull()
