/*
 * Marker categories pairing a storage key, display label and ARGB colour; fromKey yields null for
 * unknown keys.
 */
package de.lanveria.fieldnotes

enum class MarkCat(val key: String, val label: String, val argb: Int) {
    VISITED("besucht", "Besucht", 0xFFE5B93C.toInt()),
    WISH("wunsch", "Wunschliste", 0xFF5BA55B.toInt()),
    FAV("favorit", "Favorit", 0xFFD9534F.toInt());
    companion object { fun fromKey(k: String) = entries.firstOrNull { it.key == k } }
}
