/*
 * Holds the protected species, each with a one-letter code, and finds which of them a free text
 * mentions. detectSpecies folds the text and each name with foldForSearch and matches names by
 * regex.
 */
package de.lanveria.fieldnotes

val protectedSpecies = listOf(
    ProtectedSpecies("Eisvogel", "G"),
    ProtectedSpecies("Uhu", "G"),
    ProtectedSpecies("Seeadler", "G"),
    ProtectedSpecies("Rotmilan", "G"),
    ProtectedSpecies("Schwarzstorch", "G"),
    ProtectedSpecies("Wanderfalke", "G"),
    ProtectedSpecies("Wiedehopf", "G"),
    ProtectedSpecies("Bienenfresser", "G"),
    ProtectedSpecies("Waldkauz", "S"),
    ProtectedSpecies("Graureiher", "S"),
    ProtectedSpecies("Biber", "G"),
    ProtectedSpecies("Fischotter", "G"),
    ProtectedSpecies("Wildkatze", "G"),
    ProtectedSpecies("Fuchs", "S"),
    ProtectedSpecies("Dachs", "S"),
    ProtectedSpecies("Gelbbauchunke", "G"),
    ProtectedSpecies("Kreuzotter", "G"),
    ProtectedSpecies("Zauneidechse", "S"),
    ProtectedSpecies("Hirschkäfer", "S"),
)

/**
 * Liefert die Namen der geschützten Arten, die im Text an einem Wortanfang vorkommen.
 * Text und Namen werden dafür mit foldForSearch angeglichen.
 */
fun detectSpecies(text: String): List<String> {
    val q = foldForSearch(text)
    // A name counts only at the start of the text or after a character outside a-z, so a name
    // found only inside a longer word is skipped. The end of the name is not checked, so trailing
    // letters still match. Regex.escape keeps special characters in names literal.
    return protectedSpecies
        .filter { Regex("(^|[^a-z])" + Regex.escape(foldForSearch(it.name))).containsMatchIn(q) }
        .map { it.name }
}
