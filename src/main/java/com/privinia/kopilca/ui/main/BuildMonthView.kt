/*
 * Builds a month's view by delegating to MonthModel.build.
 */
package com.privinia.kopilca.ui.main

import com.privinia.kopilca.data.model.Entry
import java.time.YearMonth

suspend fun buildMonthView(all: List<Entry>, month: YearMonth, uncounted: Set<String>): MonthView =
    MonthModel.build(all, month)
