@file:JvmName("CreatorStoreKt")

package de.lanveria.fieldnotes

val videoFormats = listOf("Tutorial", "Wildlife", "Test", "Review", "Fototour", "Vlog")

/**
 * The first of each pair is an ASCII key and the second its German label, so labels with umlauts
 * never have to serve as keys.
 */
val projectSections = listOf(
    "planung" to "Planung (Ziel und Konzept)",
    "drehbuch" to "Drehbuch (Einleitung, Szenen, Sprechertext)",
    "aufnahmeplan" to "Aufnahmeplan (Szenen, Motive, Einstellungen)",
    "ausruestung" to "Ausrüstung (Kamera, Objektive, Mikrofon, Stativ)",
    "nachbearbeitung" to "Nachbearbeitung (Schnitt, Ton, Musik, Farbe)"
)

/**
 * The same key-to-label layout as the sections, one pair for each project milestone.
 */
val projectDateKeys = listOf(
    "idee" to "Idee",
    "dreh" to "Dreh",
    "schnitt" to "Schnitt",
    "veroeffentlichung" to "Veröffentlichung"
)

val publishChecks = listOf(
    "Titel geprüft",
    "Beschreibung geprüft",
    "Tags und Hashtags gesetzt",
    "Thumbnail fertig",
    "Kapitel und Zeitmarken eingetragen",
    "Musik und Lizenzen dokumentiert",
    "Werbekennzeichnung geprüft",
    "Keine Standorte gesperrter Spots in Titel, Beschreibung oder Bild"
)
