/*
 * Holds four composable row contents for the quick sheet's buttons, each emitting a label from Ru,
 * and one with a leading arrow icon. They live as single shared lambdas, so every caller reads the
 * same instance.
 */
package com.privinia.kopilca.ui.main

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.privinia.kopilca.ui.Ru
import com.privinia.kopilca.ui.theme.Glyph
import com.privinia.kopilca.ui.theme.KopilkaIcons

// Button contents shared by the quick sheet.
object QuickSheetSlots {
  /**
   * The titleMedium style sets this label apart from the other three, which use the surrounding
   * default text style.
   */
  val parseButtonText: @Composable RowScope.() -> Unit =
    { Text(text = Ru.QUICK_PARSE, style = MaterialTheme.typography.titleMedium) }

  val manualButtonText: @Composable RowScope.() -> Unit =
    { Text(text = Ru.QUICK_MANUAL) }

  val importButtonText: @Composable RowScope.() -> Unit =
    { Text(text = Ru.IMPORT_BUTTON) }

  val backButtonContent: @Composable RowScope.() -> Unit =
    { Glyph(icon = KopilkaIcons.arrowBack, size = 20)
        // A fixed 8dp gap separates the size-20 arrow glyph from the back label within the row.
        Spacer(modifier = Modifier.width(8.dp))
        Text(text = Ru.QUICK_BACK) }
}
