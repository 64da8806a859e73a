/*
 * Orders recurring rules by their day value, earliest day first.
 */
package com.privinia.kopilca.ui.main

import com.privinia.kopilca.data.model.RecurringRule

internal class RecurringDayComparator : Comparator<RecurringRule> {
    override fun compare(a: RecurringRule, b: RecurringRule): Int = compareValues(a.day, b.day)
}
