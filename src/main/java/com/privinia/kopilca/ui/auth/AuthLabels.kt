/*
 * Holds the auth screen's label contents as composable lambdas stored in one private object, so
 * each label is a single lambda instance that every use and recomposition receives.
 */
package com.privinia.kopilca.ui.auth

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.privinia.kopilca.ui.Ru
import com.privinia.kopilca.ui.theme.Glyph
import com.privinia.kopilca.ui.theme.KopilkaIcons

private object AuthLabels {
    /**
     * Draws a 20-size back-arrow glyph, an 8 dp gap, then the back text in a row.
     */
    val backWithArrowLabel: @Composable RowScope.() -> Unit = {
        Glyph(KopilkaIcons.arrowBack, size = 20)
        Spacer(Modifier.size(8.dp))
        Text(Ru.BACK)
    }
    val skipLabel: @Composable RowScope.() -> Unit = { Text(Ru.SKIP, fontWeight = FontWeight.SemiBold) }
    /**
     * LOGIN shows the login text and any other tab shows the register text, limited to one line.
     */
    val tabLabel: @Composable RowScope.(AuthTab) -> Unit = { t ->
        Text(text = if (t == AuthTab.LOGIN) Ru.LOGIN else Ru.REGISTER,
            maxLines = 1)
    }
    /**
     * Unlike the row labels, this lambda has no RowScope receiver.
     */
    val emailLabel: @Composable () -> Unit = { Text(Ru.EMAIL) }
    val nameLabel: @Composable () -> Unit = { Text(Ru.NAME) }
    val forgotLabel: @Composable RowScope.() -> Unit = { Text(Ru.FORGOT) }
    val backLabel: @Composable RowScope.() -> Unit = { Text(Ru.BACK) }
}
