/*
 * Wraps another entry comparator and, only when it reports a tie, orders the tied entries by
 * changedAt with the latest first.
 */
package com.privinia.kopilca.data

import com.privinia.kopilca.data.model.Entry

import kotlin.comparisons.compareValues

class ChangedAtTieBreaker(
    private val comparator: Comparator<Entry>,
) : Comparator<Entry> {
    override fun compare(a: Entry, b: Entry): Int {
        val primary = comparator.compare(a, b)
        if (primary != 0) return primary
        return compareValues(b.changedAt, a.changedAt)
    }
}
