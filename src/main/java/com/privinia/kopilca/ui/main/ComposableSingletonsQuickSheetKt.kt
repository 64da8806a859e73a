/*
 * Holds four composable row contents for the quick sheet's buttons, each emitting a label from Ru,
 * and one with a leading arrow icon. They live as single shared lambdas exposed through static
 * fields, so every caller reads the same instance.
 */
package com.privinia.kopilca.ui.main

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.privinia.kopilca.ui.Ru
import com.privinia.kopilca.ui.theme.Glyph
import com.privinia.kopilca.ui.theme.KopilkaIcons

// Button contents shared by the quick sheet.
@Suppress("RemoveRedundantQualifierName")
object ComposableSingletonsQuickSheetKt {
  /**
   * The titleMedium style sets this label apart from the other three, which use the surrounding
   * default text style.
   */
  @JvmField
  var lambda1270442102: @Composable() RowScope.() -> Unit =
    @Composable
    { Text(text = Ru.QUICK_PARSE, style =
        androidx.compose.material3.MaterialTheme.typography.titleMedium) }

  @JvmField
  var lambda1822895043: @Composable() RowScope.() -> Unit =
    @Composable
    { Text(text = Ru.QUICK_MANUAL) }

  @JvmField
  var lambda_1871243590: @Composable() RowScope.() -> Unit =
    @Composable
    { Text(text = Ru.IMPORT_BUTTON) }

  @JvmField
  var lambda1952900236: @Composable() RowScope.() -> Unit =
    @Composable
    { Glyph(icon = KopilkaIcons.arrowBack, size = 20)
        // A fixed 8dp gap separates the size-20 arrow glyph from the back label within the row.
        Spacer(modifier = Modifier.width(8.dp))
        Text(text = Ru.QUICK_BACK) }
}
