/*
 * Shows one goal tile for each list index, and a tap on the tile starts editing that goal in the
 * view model.
 */
package com.privinia.kopilca.ui.main

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.privinia.kopilca.data.model.GoalProgress

internal class GoalItemContent(private val items: List<GoalProgress>, private val vm: MainViewModel) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
        // The lambda captures this item, so each tile edits its own goal.
        CategoryGoalTile(item = item, onClick = { vm.editGoal(item.goal) })
    }
}
