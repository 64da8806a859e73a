/*
 * Exposes the palette from LocalKopilkaColors to composables as a read-only property.
 */
package com.privinia.kopilca.ui.theme

import androidx.compose.runtime.Composable
import androidx.compose.runtime.ReadOnlyComposable

/** Доступ к цветам: [KopilkaTheme.colors]. */
object KopilkaTheme {
    val colors: KopilkaColors
        /**
         * Reads the composition local, so the nearest provided palette wins.
         */
        @Composable @ReadOnlyComposable get() = LocalKopilkaColors.current
}
