package de.lanveria.fieldnotes

import kotlin.comparisons.compareValues

class BookingDateComparator : Comparator<Booking> {
    /**
     * Dates compare as strings, so ISO "yyyy-mm-dd" values sort chronologically.
     */
    override fun compare(a: Booking, b: Booking): Int = compareValues(a.date, b.date)
}
