/*
 * Holds one shared composable lambda that draws the calendar heading as the first item of a lazy
 * list.
 */
package com.privinia.kopilca.ui.main

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.privinia.kopilca.ui.Ru

/**
 * Composable lambdas shared by CalendarScreen.kt
 */
internal object CalendarScreenSlots {
  /**
   * The LazyItemScope receiver limits this to lazy-list item content. The 4dp start and 16dp top
   * padding keep the heading off the list edge.
   */
  internal val calendarTitle: @Composable LazyItemScope.() -> Unit = {
    Text(
      text = Ru.CALENDAR,
      modifier = Modifier.padding(
        start = 4.dp,
        top = 16.dp,
      ),
      style = MaterialTheme.typography.headlineSmall,
    )
  }
}
