/*
 * Bundles the budget screen's total in minor units, its groups, its chart points and a flag for
 * whether entries exist.
 */
package com.privinia.kopilca.ui.main

data class BudgetView(
    val totalMinor: Long,
    val groups: List<BudgetGroup>,
    val points: List<ChartPoint>,
    val hasEntries: Boolean,
)
