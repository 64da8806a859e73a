/*
 * Holds one shared composable lambda that draws the add icon, labelled with the add-position text
 * for accessibility.
 */
package com.privinia.kopilca.ui.main

import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import com.privinia.kopilca.ui.Ru
import com.privinia.kopilca.ui.theme.KopilkaIcons

/**
 * Composable lambdas shared by BudgetScreen.kt
 */
internal object BudgetScreenSlots {
  /**
   * It takes no receiver, so it fits any plain composable slot, such as a button's content.
   */
  internal val addPositionIcon: @Composable () -> Unit = {
    Icon(
      imageVector = KopilkaIcons.add,
      contentDescription = Ru.POSITION_ADD,
    )
  }
}
