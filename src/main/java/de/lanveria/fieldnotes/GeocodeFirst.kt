package de.lanveria.fieldnotes

import android.content.Context
import android.location.Geocoder
import java.util.Locale

/** Der erste Treffer des Geocoders für eine Adresse; null, wenn er nichts findet oder scheitert. */
@Suppress("DEPRECATION")
fun geocodeFirst(context: Context, address: String): PlaceHit? = runCatching {
    Geocoder(context, Locale.GERMANY).getFromLocationName(address, 1)?.firstOrNull()
        ?.let { PlaceHit(it.getAddressLine(0) ?: address, it.latitude, it.longitude) }
}.getOrNull()
