/*
 * Filters the journal down to live entries in the budget currency that belong to live positions,
 * then derives two views from that list. The first view is the per-account balance groups, and the
 * second is a bucketed chart series. build passes the same filtered list to both groups and
 * points, and sums the group totals into the screen total. points walks the date-sorted entries
 * once with a cursor shared across buckets, so its buckets must run in ascending date order.
 */
package com.privinia.kopilca.ui.main

import com.privinia.kopilca.data.model.Accounts
import com.privinia.kopilca.data.model.Entry
import com.privinia.kopilca.data.model.Lang
import com.privinia.kopilca.data.model.Money
import com.privinia.kopilca.data.model.Position
import java.time.LocalDate
import java.time.YearMonth
import java.time.format.TextStyle

/**
 * Everything derived from the journal that the Budget screen shows: the current distribution
 * per account and a history of the total.
 *
 * Only live entries in the budget currency that belong to live positions take part.
 */
object BudgetModel {
    /** How many buckets the chart keeps, per period. */
    const val DAYS = 30
    const val MONTHS = 12
    const val YEARS = 10

    private val locale get() = Lang.locale

    fun build(
        all: List<Entry>,
        positions: List<Position>,
        period: ChartPeriod,
        today: LocalDate = LocalDate.now(),
    ): BudgetView {
        // Because the list is filtered once here, hasEntries and the chart count exactly the
        // entries the groups count.
        val rub = rubEntries(all, positions)
        val cards = groups(rub, positions, null)
        return BudgetView(
            totalMinor = cards.sumOf { it.totalMinor },
            groups = cards,
            points = points(rub, period, today),
            hasEntries = rub.isNotEmpty(),
        )
    }

    /**
     * Current distribution per account. If [end] is set, only entries up to that date count.
     */
    fun groups(all: List<Entry>, positions: List<Position>, end: LocalDate?): List<BudgetGroup> {
        val live = positions.filterNot { it.deleted }
        val rub = rubEntries(all, live).filter { end == null || !it.localDate.isAfter(end) }
        // A position's balance is its income minus its other entries, and a live position with no
        // entries still appears below with 0.
        val balance = rub.groupBy { it.position }.mapValues { (_, es) -> es.sumOf(::signed) }
        // Accounts with no live position drop out through ifEmpty returning null. Within a group
        // the largest balance comes first, with ties ordered by case-insensitive name, and groups
        // are ordered by total, largest first.
        return Accounts.ALL.mapNotNull { account ->
            live
                .filter { Accounts.byKey(it.type) == account }
                .map { it to (balance[it.id] ?: 0L) }
                .sortedWith(compareByDescending<Pair<Position, Long>> { it.second }.thenBy { it.first.name.lowercase() })
                .ifEmpty { null }
                ?.let { BudgetGroup(account, it) }
        }.sortedByDescending { it.totalMinor }
    }

    /** Only live entries in the budget currency that belong to a live position. */
    private fun rubEntries(all: List<Entry>, positions: List<Position>): List<Entry> {
        val liveIds = positions.filterNot { it.deleted }.map { it.id }.toSet()
        return all.filter { !it.deleted && it.currency == Money.currency && it.position in liveIds }
    }

    private fun signed(e: Entry): Long = if (e.isIncome) e.amountMinor else -e.amountMinor

    /**
     * Gives the first day that inBucket covers: the bucket's own day, the first of its month, or
     * January 1 of its year.
     */
    private fun startOf(period: ChartPeriod, end: LocalDate): LocalDate = when (period) {
        ChartPeriod.DAY -> end
        ChartPeriod.MONTH -> end.withDayOfMonth(1)
        ChartPeriod.YEAR -> end.withDayOfYear(1)
    }

    /**
     * One point per bucket: the running total up to the bucket's end and the sum of the
     * entries that fall inside the bucket.
     */
    fun points(rub: List<Entry>, period: ChartPeriod, today: LocalDate): List<ChartPoint> {
        if (rub.isEmpty()) return emptyList()
        val buckets: List<Pair<String, LocalDate>> = when (period) {
            // Gives thirty buckets, oldest first, ending today and labelled by day of month; if
            // today is the 5th, the last label is "5".
            ChartPeriod.DAY ->
                (DAYS - 1 downTo 0).map { today.minusDays(it.toLong()) }.map { it.dayOfMonth.toString() to it }
            ChartPeriod.MONTH ->
                (MONTHS - 1 downTo 0).map { YearMonth.from(today).minusMonths(it.toLong()) }.map {
                    // Uses the month's short standalone name in Lang.locale, drops trailing dots
                    // and keeps at most three characters, and ends the bucket on the month's last
                    // day.
                    it.month.getDisplayName(TextStyle.SHORT_STANDALONE, locale).trimEnd('.').take(3) to it.atEndOfMonth()
                }
            ChartPeriod.YEAR ->
                (rub.minOf { it.localDate }.year.coerceAtLeast(today.year - (YEARS - 1))..today.year)
                    .map { it.toString() to LocalDate.of(it, 12, 31) }
        }
        val sorted = rub.sortedBy { it.localDate }
        var running = 0L
        var i = 0
        return buckets.map { (label, end) ->
            val start = startOf(period, end)
            var inBucket = 0L
            // Entries dated before the first bucket still add to running, which gives the opening
            // balance, and entries after today are never read.
            while (i < sorted.size && !sorted[i].localDate.isAfter(end)) {
                val e = sorted[i++]
                running += signed(e)
                if (!e.localDate.isBefore(start)) inBucket += signed(e)
            }
            ChartPoint(label, end, running, inBucket)
        }
    }
}
