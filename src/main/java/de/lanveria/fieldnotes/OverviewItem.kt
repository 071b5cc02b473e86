package de.lanveria.fieldnotes

/**
 * Ein gemeinsamer Eintrag in der Gesamtübersicht.
 */
private class OverviewItem(
    val kind: String,
    val id: String,
    val label: String,
    val lat: Double,
    val lon: Double,
)
