/*
 * Sort key putting the "all" goal first: false sorts before true.
 */
package com.privinia.kopilca.ui.main

import com.privinia.kopilca.data.model.SpendGoal

internal object NotAllGoalSelector : (SpendGoal) -> Comparable<*> {
    override fun invoke(goal: SpendGoal): Comparable<*> = goal.key != SpendGoal.ALL
}
