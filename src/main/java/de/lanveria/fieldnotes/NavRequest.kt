package de.lanveria.fieldnotes

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** Navigations-Anfrage für die Karte; ein Punkt wird als key = "pt:lat|lon|Name" übergeben */
object NavRequest { var key by mutableStateOf<String?>(null); fun toPoint(lat: Double, lon: Double, name: String) { key = "pt:$lat|$lon|" + name.replace('|', ' ').take(60) } }
