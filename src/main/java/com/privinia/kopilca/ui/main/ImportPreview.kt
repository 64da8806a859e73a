/*
 * Holds the immutable state of an import preview: the parsed bank operations, the entries
 * recognized from them, counters for existing, skipped, duplicate and foreign-currency rows, and
 * user choices such as excluded keys and whether to add duplicates. The derived properties are
 * recomputed on every read from entries or all, so each copied state stays consistent with its
 * lists.
 */
package com.privinia.kopilca.ui.main

import com.privinia.kopilca.data.bank.BankOp
import com.privinia.kopilca.data.bank.StatementSource
import com.privinia.kopilca.data.model.Entry
import com.privinia.kopilca.data.model.Money
import java.time.LocalDate

/**
 * Предпросмотр перед импортом.
 */
data class ImportPreview(
    val loading: Boolean = false,
    val ops: List<BankOp> = emptyList(),
    val entries: List<Entry> = emptyList(),
    val position: String = "",
    val existing: Int = 0,
    val fixable: Int = 0,
    val skipped: Int = 0,
    val otherCurrency: Int = 0,
    val error: String = "",
    val hiddenSkipped: Int = 0,
    /** Всё распознанное по строкам — для подсчёта по категориям. */
    val all: List<Entry> = emptyList(),
    val excluded: Set<String> = emptySet(),
    val remembered: Int = 0,
    val source: StatementSource = StatementSource(),
    val sourceKey: String = "",
    val duplicates: Int = 0,
    val addDuplicates: Boolean = false,
    val positionable: Set<String> = emptySet(),
) {
    /** Число записей по категориям, по убыванию; "other_income" считается как "other". */
    val categories: List<Pair<String, Int>> get() = all
        .groupingBy { if (it.category == "other_income") "other" else it.category }
        .eachCount()
        .toList().sortedByDescending { it.second }

    /**
     * Both bounds are null when entries is empty, and they span entries rather than all.
     */
    val from: LocalDate? get() = entries.minOfOrNull { it.localDate }
    val to: LocalDate? get() = entries.maxOfOrNull { it.localDate }
    /**
     * Only entries in Money.currency are summed, so rows in other currencies never mix into the
     * totals. For example, income of 500 and 300 in that currency plus 100 in another gives 800.
     * expenseMinor applies the same filter to non-income entries.
     */
    val incomeMinor: Long get() = entries.filter { it.isIncome && it.currency == Money.currency }.sumOf { it.amountMinor }
    val expenseMinor: Long get() = entries.filter { !it.isIncome && it.currency == Money.currency }.sumOf { it.amountMinor }
}
