package de.lanveria.fieldnotes

/**
 * Schutz-Stufe. Reihenfolge = Strenge (Vergleich per `rank`), `NORMAL` bleibt
 * ungeschützt.
 */
enum class ProtectionLevel(val title: String, val rank: Int) {
    /**
     * Strictness is compared by rank, not ordinal, so new entries need a fitting rank.
     */
    NORMAL("Normal", 0),
    PROTECTED("Geschützt", 1),
    LOCKED("Gesperrt", 2);

    companion object {
        /** Key als String → Stufe; unbekannt/leer ⇒ Normal. */
        fun fromKey(key: String?): ProtectionLevel = entries.firstOrNull { it.name == key } ?: NORMAL
    }
}
