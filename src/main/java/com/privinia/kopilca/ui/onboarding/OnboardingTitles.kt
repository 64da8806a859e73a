/*
 * Holds the onboarding screen's composable lambdas as fields of a singleton object, so each lambda
 * is created once and the same instance is handed out on every recomposition. One lambda renders
 * nothing, and the other draws a back arrow, a gap and a label.
 */
package com.privinia.kopilca.ui.onboarding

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

/** Stable composable lambdas used by the onboarding screen. */
internal object OnboardingTitles {
    /**
     * Has an empty body, so any slot given this lambda stays blank.
     */
    val topBarTitle: @Composable () -> Unit = {}
    /**
     * Needs a RowScope receiver, so it can only be invoked inside a Row-style slot, which places
     * the glyph, spacer and text side by side.
     */
    val backTitle: @Composable RowScope.() -> Unit = {
        Glyph(KopilkaIcons.arrowBack, size = 24)
        Spacer(Modifier.width(8.dp))
        Text(Ru.BACK, style = MaterialTheme.typography.titleMedium)
    }
}
