package de.lanveria.fieldnotes

import android.content.Context
import android.location.Address
import android.location.Geocoder
import java.util.Locale

// Returns null when the geocoder fails, an empty list when it finds nothing
@Suppress("DEPRECATION")
internal suspend fun searchPlaceAddresses(context: Context, q: String): List<Address>? =
    try { Geocoder(context, Locale.GERMANY).getFromLocationName(q, 5) ?: emptyList() } catch (_: Exception) { null }
