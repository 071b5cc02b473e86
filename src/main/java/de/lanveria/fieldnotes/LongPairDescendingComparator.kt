package de.lanveria.fieldnotes

import kotlin.comparisons.compareValues

class LongPairDescendingComparator<T> : Comparator<T> {
    /**
     * Arguments are swapped so larger seconds come first, e.g. ("a", 5L) sorts before ("b", 2L).
     */
    override fun compare(a: T, b: T): Int =
        compareValues((b as Pair<*, *>).second as Long, (a as Pair<*, *>).second as Long)
}
