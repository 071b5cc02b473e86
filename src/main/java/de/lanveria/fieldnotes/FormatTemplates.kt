/*
 * Defines six built-in FormatTemplate presets in a fixed list order, all written as German
 * literals. In each preset, planung holds newline-separated prompt lines that start with a "Ziel:"
 * goal line, for the user to fill in. aufnahmeplan is a numbered sequence of steps separated by
 * newlines, usually four steps and three for Kurzvideo. Every checklist has exactly four items.
 * Changing wording or adding a format means editing this list directly.
 */
package de.lanveria.fieldnotes

internal val formatTemplates = listOf(
    FormatTemplate(
        "Tutorial",
        "Ziel: Was können Zuschauer nach dem Video?\nZielgruppe:\nKernaussage in einem Satz:",
        "1. Einleitung und Ergebnis zeigen\n2. Schritt für Schritt erklären\n3. Typische Fehler\n4. Zusammenfassung",
        listOf("Ablauf geübt", "Ton prüfen", "Nahaufnahmen der Schritte", "Abschluss und Aufruf aufnehmen"),
    ),
    FormatTemplate(
        "Photowalk",
        "Ziel: Welche Motive und Geschichte?\nRoute und Dauer:\nLicht und Wetter:",
        "1. Start und Ankunft\n2. Motive unterwegs\n3. Fotos aus Sicht der Kamera\n4. Rückblick am Ende",
        listOf("Akkus geladen", "Speicherkarten frei", "Wetter geprüft", "Szenen unterwegs aufgenommen"),
    ),
    FormatTemplate(
        "Naturdoku",
        "Ziel: Welche Art oder welcher Lebensraum steht im Mittelpunkt?\nGeschichte in drei Sätzen:\nSchutz beachten: kein Brutplatz, kein gesperrter Spot:",
        "1. Lebensraum und Stimmung\n2. Beobachtung und Verhalten\n3. Nahaufnahmen\n4. Schluss und Botschaft",
        listOf("Abstand zum Tier eingehalten", "Ruhig verhalten", "Totale und Details", "Tonaufnahmen vor Ort"),
    ),
    FormatTemplate(
        "Vlog",
        "Ziel: Was erlebt der Zuschauer mit?\nAnlass und Ort:",
        "1. Intro\n2. Unterwegs\n3. Höhepunkt\n4. Fazit",
        listOf("Intro aufgenommen", "Alltags-Szenen", "Höhepunkt gefilmt", "Fazit gesprochen"),
    ),
    FormatTemplate(
        "Kurzvideo",
        "Ziel: Eine Aussage in unter 60 Sekunden.\nHook in den ersten 3 Sekunden:",
        "1. Hook\n2. Kernszene\n3. Schluss und Aufruf",
        listOf("Hochformat eingestellt", "Hook aufgenommen", "Kernszene aufgenommen", "Text im Bild geplant"),
    ),
    FormatTemplate(
        "Review",
        "Ziel: Was wird getestet und für wen?\nKriterien:\nFazit vorab:",
        "1. Vorstellung\n2. Test im Einsatz\n3. Vor- und Nachteile\n4. Fazit",
        listOf("Produkt vollständig", "Einsatz gefilmt", "Detailaufnahmen", "Fazit gesprochen"),
    ),
)
