/*
 * Holds the fixed Compose content lambdas that the home shell passes into its dialogs' title,
 * text, label and button slots. Each value is built once, when the object is first used, so the
 * same lambda instance is reused on every recomposition instead of being made again. Lambdas with
 * a RowScope receiver fit button content slots, and those without one fit title, text or label
 * slots. All wording comes from Ru, so text changes are made there, not here.
 */
package com.privinia.kopilca.ui.main

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.privinia.kopilca.data.ThemeMode
import com.privinia.kopilca.ui.Ru
import com.privinia.kopilca.ui.theme.KopilkaTheme

// Shared composable content (titles, button labels) used by the home shell dialogs.
internal object HomeShellSlots {
    /**
     * The RowScope receiver matches the content slot of Material 3 buttons, so this can be passed
     * straight to a TextButton.
     */
    val similarMoveButton: @Composable RowScope.() -> Unit = {
        Text(text = Ru.SIMILAR_MOVE)
    }

    val similarKeepButton: @Composable RowScope.() -> Unit = {
        Text(text = Ru.SIMILAR_KEEP)
    }

    /**
     * Has no receiver, matching the title slot of a dialog rather than a button's content.
     */
    val similarTitle: @Composable () -> Unit = {
        Text(text = Ru.SIMILAR_TITLE)
    }

    /**
     * Several dialogs show the same Ru.CANCEL text, but each has its own value, so one dialog's
     * cancel label can change without touching the others.
     */
    val logoutCancelButton: @Composable RowScope.() -> Unit = {
        Text(text = Ru.CANCEL)
    }

    val logoutTitle: @Composable () -> Unit = {
        Text(text = Ru.LOGOUT_TITLE)
    }

    val signInButton: @Composable RowScope.() -> Unit = {
        Text(text = Ru.SIGN_IN)
    }

    val syncNowButton: @Composable RowScope.() -> Unit = {
        Text(text = Ru.SYNC_NOW)
    }

    /**
     * Only SYSTEM and LIGHT are matched by name; every other mode shows the dark label, so
     * ThemeMode.LIGHT gives Ru.THEME_LIGHT, and any mode that is not SYSTEM or LIGHT gives
     * Ru.THEME_DARK. maxLines = 1 keeps each option to a single line inside its row.
     */
    val themeModeLabel: @Composable RowScope.(ThemeMode) -> Unit = { mode ->
        Text(
            text = when (mode) {
                ThemeMode.SYSTEM -> Ru.THEME_SYSTEM
                ThemeMode.LIGHT -> Ru.THEME_LIGHT
                else -> Ru.THEME_DARK
            },
            maxLines = 1
        )
    }

    val currencyCancelButton: @Composable RowScope.() -> Unit = {
        Text(text = Ru.CANCEL)
    }

    val currencyTitle: @Composable () -> Unit = {
        Text(text = Ru.CURRENCY_TITLE)
    }

    val importButton: @Composable RowScope.() -> Unit = {
        Text(text = Ru.IMPORT_BUTTON)
    }

    val clearCancelButton: @Composable RowScope.() -> Unit = {
        Text(text = Ru.CANCEL)
    }

    val clearTitle: @Composable () -> Unit = {
        Text(text = Ru.CLEAR_TITLE)
    }

    val privacyLink: @Composable RowScope.() -> Unit = {
        Text(text = Ru.PRIVACY)
    }

    val termsLink: @Composable RowScope.() -> Unit = {
        Text(text = Ru.TERMS_LINK)
    }

    val adoptYesButton: @Composable RowScope.() -> Unit = {
        Text(text = Ru.ADOPT_YES)
    }

    val adoptNoButton: @Composable RowScope.() -> Unit = {
        Text(text = Ru.ADOPT_NO)
    }

    val adoptTitle: @Composable () -> Unit = {
        Text(text = Ru.ADOPT_TITLE)
    }

    val syncYesButton: @Composable RowScope.() -> Unit = {
        Text(text = Ru.SYNC_YES)
    }

    val syncNoButton: @Composable RowScope.() -> Unit = {
        Text(text = Ru.SYNC_NO)
    }

    val syncAskTitle: @Composable () -> Unit = {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // weight(1f) gives the title whatever width is left after the 12 dp spacer and the 40
            // dp icon, so a long title wraps instead of pushing the icon out of the row.
            Text(text = Ru.SYNC_ASK_TITLE, modifier = Modifier.weight(1f))
            Spacer(modifier = Modifier.width(12.dp))
            // A null contentDescription makes accessibility services skip the icon. It is tinted
            // with the theme's income colour.
            Icon(
                SERVER_ICON,
                contentDescription = null,
                modifier = Modifier.size(40.dp),
                tint = KopilkaTheme.colors.income
            )
        }
    }

    val syncAskText: @Composable () -> Unit = {
        Text(text = Ru.SYNC_ASK_TEXT)
    }

    val turnOffButton: @Composable RowScope.() -> Unit = {
        Text(text = Ru.TURN_OFF)
    }

    val syncOffCancelButton: @Composable RowScope.() -> Unit = {
        Text(text = Ru.CANCEL)
    }

    val syncOffTitle: @Composable () -> Unit = {
        Text(text = Ru.SYNC_OFF_TITLE)
    }

    val deleteAccountButton: @Composable RowScope.() -> Unit = {
        Text(text = Ru.DELETE_ACCOUNT)
    }

    val deleteAccountCancelButton: @Composable RowScope.() -> Unit = {
        Text(text = Ru.CANCEL)
    }

    val deleteAccountTitle: @Composable () -> Unit = {
        Text(text = Ru.DELETE_ACCOUNT_TITLE)
    }

    /**
     * Has no receiver, matching the label slot of a text field.
     */
    val passwordLabel: @Composable () -> Unit = {
        Text(text = Ru.PASSWORD)
    }
}
