/*
 * Builds a month's calendar grid as one flat list of dates with null blanks, so it can be cut into
 * Monday-first rows of seven cells.
 */
package com.privinia.kopilca.ui.main

import java.time.LocalDate
import java.time.YearMonth

/** Calendar grid model: day cells padded to full weeks. */
object CalendarModel {

    /** Day cells for `month`: one `LocalDate` per day preceded by `null` blanks
     *  so each week row starts on a Monday; the tail is padded to a 7 multiple. */
    fun cells(month: YearMonth): List<LocalDate?> {
        // DayOfWeek.value runs from Monday=1 to Sunday=7, so a month starting on a Wednesday (3)
        // gets 2 leading blanks.
        val leading = month.atDay(1).dayOfWeek.value - 1 // Mon=1 .. Sun=7
        val days = (1..month.lengthOfMonth()).map { month.atDay(it) }
        var out: List<LocalDate?> = List(leading) { null } + days
        // The outer % 7 keeps a full grid from gaining 7 extra blanks; 2 blanks + 31 days = 33
        // cells, so 2 trailing blanks make 35.
        out = out + List((7 - out.size % 7) % 7) { null }
        return out
    }
}
