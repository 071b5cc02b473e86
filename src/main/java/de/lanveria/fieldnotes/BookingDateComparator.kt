package de.lanveria.fieldnotes

import kotlin.comparisons.compareValues

class BookingDateComparator<T> : Comparator<T> {
    /**
     * Both arguments must be Booking. Dates compare as strings, so ISO "yyyy-mm-dd" values sort
     * chronologically.
     */
    override fun compare(a: T, b: T): Int = compareValues((a as Booking).date, (b as Booking).date)
}
