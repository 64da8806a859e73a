/*
 * Adapts MainViewModel.saveGoal into a no-argument callback.
 */
package com.privinia.kopilca.ui.main

internal class GoalSheetSaveGoal(private val receiver: MainViewModel) : () -> Unit {
    override fun invoke() =
        receiver.saveGoal()
}
