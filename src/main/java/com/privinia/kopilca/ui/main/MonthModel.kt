/*
 * Groups entries into a monthly summary of income and expense totals, per-day groups with the
 * newest day first, and root categories ranked by amount. Only main-currency entries that pass
 * counted add to sums. The shared uncounted set is read on every build.
 */
package com.privinia.kopilca.ui.main

import com.privinia.kopilca.data.model.Categories
import com.privinia.kopilca.data.model.Entry
import com.privinia.kopilca.data.model.Money
import java.time.YearMonth

object MonthModel {
    @Volatile var uncounted: Set<String> = emptySet()

    fun counted(e: Entry): Boolean =
        e.category !in Categories.OWN_TRANSFERS && e.category !in uncounted

    fun build(all: List<Entry>, month: YearMonth): MonthView {
        // Deleted entries and "balance" rows never appear, not even in the day lists.
        val inMonth = all.filter { !it.deleted && it.category != Categories.BALANCE && YearMonth.from(it.localDate) == month }
        // Entries in other currencies still show in the day lists but add nothing to the totals.
        val counted = inMonth.filter { it.currency == Money.currency && counted(it) }
        val incomeMinor = counted.filter { it.isIncome }.sumOf { it.amountMinor }
        val expenseMinor = counted.filter { !it.isIncome }.sumOf { it.amountMinor }

        val byDate = inMonth.groupBy { it.localDate }.toSortedMap(compareByDescending { it })
        // The day net adds income and subtracts expense, so income 500 and expense 200 give 300.
        val days = byDate.map { (date, list) ->
            val net = list.filter { it.currency == Money.currency && counted(it) }
                .sumOf { if (it.isIncome) it.amountMinor else -it.amountMinor }
            DayGroup(date, net, list.sortedByDescending { it.changedAt })
        }
        return MonthView(
            month, incomeMinor, expenseMinor, days,
            topCategories(counted, isIncome = false), topCategories(counted, isIncome = true),
        )
    }

    /**
     * Sums amounts per root category and sorts them largest first.
     */
    private fun topCategories(list: List<Entry>, isIncome: Boolean): List<Pair<String, Long>> =
        list.filter { it.isIncome == isIncome }
            .groupBy { Categories.root(it.category) }
            .map { (key, items) -> key to items.sumOf { it.amountMinor } }
            .sortedByDescending { it.second }

    /**
     * Selects undeleted entries by root category, direction and month, newest date first, with
     * ties broken by the latest change.
     */
    fun inCategory(all: List<Entry>, month: YearMonth, key: String, income: Boolean): List<Entry> =
        all.filter {
            !it.deleted && Categories.root(it.category) == key && it.isIncome == income &&
                YearMonth.from(it.localDate) == month
        }.sortedWith(compareByDescending<Entry> { it.date }.thenByDescending { it.changedAt })
}
