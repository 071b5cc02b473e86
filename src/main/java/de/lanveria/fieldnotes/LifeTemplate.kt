package de.lanveria.fieldnotes

/** Eine Vorlage mit vollständigem Plan (Ziel, Schritte, Einkaufsliste). */
data class LifeTemplate(
    val name: String,
    val goal: String,
    val steps: List<String>,
    val buy: List<String>
)
