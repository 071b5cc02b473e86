/*
 * Orders pairs by their Long second value, largest first, ignoring first values.
 */
package de.lanveria.fieldnotes

import kotlin.comparisons.compareValues

class LongPairDescendingComparator : Comparator<Pair<*, Long>> {
    override fun compare(a: Pair<*, Long>, b: Pair<*, Long>): Int = compareValues(b.second, a.second)
}
