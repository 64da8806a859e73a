/*
 * Pairs a limit with what was spent in the period and derives the remaining amount, the spent
 * share, the state and a daily allowance from them.
 */
package com.privinia.kopilca.data.model

/** Лимит вместе с тем, сколько освоено в текущем периоде. */
data class GoalProgress(val goal: SpendGoal, val spentMinor: Long) {
    val leftMinor: Long get() = goal.limitMinor - spentMinor

    /** Доля освоенного: 0.0 .. 1.0+. */
    val share: Float get() = spentMinor.toFloat() / goal.limitMinor.toFloat()

    val state: GoalState
        get() = when {
            // Spending exactly the limit is not OVER, because share is then 1.0 and the state is
            // CLOSE.
            spentMinor > goal.limitMinor -> GoalState.OVER
            share >= GoalState.WARN_FROM -> GoalState.CLOSE
            else -> GoalState.OK
        }

    /** Сколько минор-единиц можно тратить в день до конца периода. */
    fun perDay(daysLeft: Int): Long =
        if (daysLeft > 0 && leftMinor > 0) leftMinor / daysLeft else 0L
}
