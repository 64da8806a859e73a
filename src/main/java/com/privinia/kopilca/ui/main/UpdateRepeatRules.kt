/*
 * Keeps recurring rules in step with an entry's repeat setting. It adds a rule when none owns the
 * entry, rewrites the owned rules when a period is set, and drops them when the period is cleared.
 */
package com.privinia.kopilca.ui.main

import com.privinia.kopilca.data.model.Entry
import com.privinia.kopilca.data.model.RecurringRule
import com.privinia.kopilca.data.model.RepeatPeriod

suspend fun MainViewModel.updateRepeatRules(repeat: String, repeatDay: Int, e: Entry) {
    // An empty repeat is "no repeat" (the form's default), even though RepeatPeriod.WEEK's key is
    // empty too; otherwise every edit without a repeat would add a weekly rule.
    val period = repeat.takeIf { it.isNotEmpty() }?.let(RepeatPeriod::of)
    val owned = recurring.value.filter { it.owns(e) }
    val day = when (period) {
        // A day outside the valid range falls back to the entry's own date, so a monthly repeat
        // with day 0 uses the entry's day of month.
        RepeatPeriod.MONTH -> if (repeatDay in 1..31) repeatDay else e.localDate.dayOfMonth
        RepeatPeriod.WEEK -> if (repeatDay in 1..7) repeatDay else e.localDate.dayOfWeek.value
        else -> e.localDate.dayOfMonth
    }
    if (period != null && owned.isEmpty()) saveRules(recurring.value + RecurringRule.from(e, owner, period, day))
    if (period != null && owned.isNotEmpty()) saveRules(recurring.value.filter { it !in owned } + owned.map {
        // Only the anchor rule copies the entry's fields; other owned rules take just the new day
        // and period.
        if (it.anchorId == e.id) it.copy(
            kind = e.kind, amountMinor = e.amountMinor, category = e.category,
            day = day, position = e.position, account = e.account, note = e.note,
            period = period, anchorDate = e.localDate,
        ) else it.copy(day = day, period = period)
    })
    if (period == null && owned.isNotEmpty()) saveRules(recurring.value.filter { it !in owned })
}
