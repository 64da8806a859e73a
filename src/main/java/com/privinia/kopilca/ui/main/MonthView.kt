/*
 * Bundles a month's minor-unit totals, day groups and category top lists for display.
 */
package com.privinia.kopilca.ui.main

import java.time.YearMonth

/** Готовый срез одного месяца для UI. */
data class MonthView(
    val month: YearMonth,
    val incomeMinor: Long,
    val expenseMinor: Long,
    val days: List<DayGroup>,
    /** Топ расходов по категории: (категория, сумма). */
    val topExpenses: List<Pair<String, Long>>,
    /** Топ доходов по категории: (категория, сумма). */
    val topIncomes: List<Pair<String, Long>> = emptyList(),
) {
    /**
     * Recomputed on each read; negative when expenses exceed income, e.g. 5000 - 7500 = -2500.
     */
    val balanceMinor: Long get() = incomeMinor - expenseMinor
}
