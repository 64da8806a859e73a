/*
 * Bundles a date, its list of entries and a Long total.
 */
package com.privinia.kopilca.ui.main

import com.privinia.kopilca.data.model.Entry
import java.time.LocalDate

data class DayGroup(val date: LocalDate, val totalMinor: Long, val entries: List<Entry>)
