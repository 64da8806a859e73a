/*
 * Wraps MainViewModel.deleteGoal as a plain () -> Unit callback.
 */
package com.privinia.kopilca.ui.main

internal class GoalSheetDeleteGoal(private val receiver: MainViewModel) : () -> Unit {
    override fun invoke() =
        receiver.deleteGoal()
}
