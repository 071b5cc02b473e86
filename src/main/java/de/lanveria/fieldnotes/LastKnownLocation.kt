package de.lanveria.fieldnotes

import android.annotation.SuppressLint
import android.content.Context
import android.location.LocationManager
import org.maplibre.android.geometry.LatLng

/** Der letzte bekannte Standort, GPS vor Netz; null ohne Berechtigung oder ohne Messung. */
@SuppressLint("MissingPermission")
fun lastKnownLocation(context: Context): LatLng? = runCatching {
    val manager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)
        .firstNotNullOfOrNull { runCatching { manager.getLastKnownLocation(it) }.getOrNull() }
        ?.let { LatLng(it.latitude, it.longitude) }
}.getOrNull()
