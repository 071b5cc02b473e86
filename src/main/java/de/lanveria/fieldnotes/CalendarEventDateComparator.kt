package de.lanveria.fieldnotes

// Compare calendar events by their date.
class CalendarEventDateComparator : Comparator<CalendarEvent> {
    /**
     * Events with equal dates compare as 0, so a stable sort keeps their order.
     */
    override fun compare(o1: CalendarEvent, o2: CalendarEvent): Int = compareValues(o1.date, o2.date)
}
