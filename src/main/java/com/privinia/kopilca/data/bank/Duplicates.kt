/*
 * Matches imported entries against existing ones that record the same money movement. pairs builds
 * a pool of existing entries and walks the fresh entries in date order. It removes each matched
 * pool entry so that entry cannot match again, and find only keeps the fresh side of those pairs.
 */
package com.privinia.kopilca.data.bank

import com.privinia.kopilca.data.model.Entry
import java.time.temporal.ChronoUnit
import kotlin.math.abs

/**
 * Fuzzy cross-source duplicate matcher (pure, no Android deps — unit-testable).
 *
 * Bank import derives ids deterministically, so re-importing the SAME statement
 * is caught by id-equality. But the SAME purchase recorded manually and then
 * imported from a statement gets different ids — nothing dedupes it. This
 * matches each fresh entry to at most one existing entry by exact amount
 * (zero tolerance), same kind, same currency and ±[DAYS] day window, one-to-one
 * (once matched, the counterpart is consumed so two real same-day purchases
 * can't both hide behind one manual entry).
 */
object Duplicates {
    /** Day window for counterpart search (same-or-adjacent day). */
    const val DAYS = 1L

    /** Ids among [fresh] that match an undeleted [existing] entry. */
    fun find(fresh: List<Entry>, existing: List<Entry>): Set<String> = pairs(fresh, existing).keys

    /**
     * One-to-one counterpart pairing: fresh entry id → existing (manual) entry id.
     * Greedy over date-ordered fresh entries; an existing entry matches at most
     * one fresh entry so two identical real purchases import as two transactions.
     */
    fun pairs(fresh: List<Entry>, existing: List<Entry>): Map<String, String> {
        val freshIds = fresh.mapTo(HashSet()) { it.id }
        // Entries sharing an id with a fresh entry are excluded, so a re-imported entry never
        // pairs with its own stored copy.
        val pool = existing.filterNot { it.deleted || it.id in freshIds }.toMutableList()
        val result = mutableMapOf<String, String>()
        // Earlier fresh entries claim counterparts first; among candidates, the first in
        // existing's order wins.
        for (f in fresh.sortedBy { it.date }) {
            val hit = pool.firstOrNull { same(it, f) } ?: continue
            pool.remove(hit)
            result[f.id] = hit.id
        }
        return result
    }

    fun same(a: Entry, b: Entry): Boolean {
        if (a.isIncome != b.isIncome) return false
        if (a.amountMinor != b.amountMinor) return false        // zero tolerance
        if (a.currency != b.currency) return false
        // The signed day difference is made absolute, so order doesn't matter: the 3rd vs the 4th
        // gives 1 and matches, while the 3rd vs the 5th gives 2 and doesn't.
        return abs(ChronoUnit.DAYS.between(a.localDate, b.localDate)) <= DAYS
    }
}
