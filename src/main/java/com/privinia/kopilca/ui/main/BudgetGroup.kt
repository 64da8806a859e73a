/*
 * Pairs one account with its positions' balances in minor units, and totalMinor re-sums those
 * balances on every read.
 */
package com.privinia.kopilca.ui.main

import com.privinia.kopilca.data.model.Account
import com.privinia.kopilca.data.model.Position

/** Current holdings inside one account. */
data class BudgetGroup(val account: Account, val items: List<Pair<Position, Long>>) {
    val totalMinor: Long get() = items.sumOf { it.second }
}
