/*
 * Sort key ordering goals by their key string, compared lexicographically.
 */
package com.privinia.kopilca.ui.main

import com.privinia.kopilca.data.model.SpendGoal

internal object GoalKeySelector : (SpendGoal) -> Comparable<*> {
    override fun invoke(goal: SpendGoal) = goal.key
}
