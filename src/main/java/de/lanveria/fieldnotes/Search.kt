/*
 * Free-text search over spots and entries: the query and each record's fields get the same
 * folding, a record hits when every query token is a substring of its folded fields, and hits come
 * back newest first.
 */
package de.lanveria.fieldnotes

import java.util.Locale

/**
 * Umlaut and digraph spellings fold alike, e.g. "Käse" and "Kaese" both become "kase".
 */
fun foldForSearch(input: String): String = input.lowercase(Locale.ROOT).replace("ä", "a")
    .replace("ö", "o").replace("ü", "u").replace("ß", "ss")
    .replace("ae", "a").replace("oe", "o").replace("ue", "u")

fun searchTokens(query: String): List<String> = query.split(Regex("[\\s,.;:!?()\"„“]+"))
    .map { foldForSearch(it) }.filter { it.isNotBlank() }

fun searchAll(query: String, spots: List<Spot>, entries: List<Entry>): List<SearchHit> {
    val tokens = searchTokens(query)
    // A query made only of separators yields no tokens, so it returns no hits rather than
    // everything.
    if (tokens.isEmpty()) return emptyList()

    fun match(vararg fields: String): Boolean {
        val joined = foldForSearch(fields.joinToString(" "))
        return tokens.all { joined.contains(it) }
    }

    val out = mutableListOf<SearchHit>()
    // The literal "spot" makes that word match every spot.
    spots.forEach { spot ->
        if (match(spot.name, spot.notes, "spot", spot.effectiveLevel.title)) out += SearchHit(HitType.SPOT, spot.id, spot.name, spot.notes, spot.effectiveLevel, spot.updatedAt)
    }
    entries.forEach { entry ->
        if (match(entry.title, entry.body, entry.kind.title)) out += SearchHit(if (entry.kind == EntryKind.TASK) HitType.TASK else HitType.NOTE, entry.id, entry.title, entry.body, null, entry.updatedAt)
    }
    return out.sortedByDescending { it.updatedAt }
}
