/*
 * Shows a quick-add sheet for an expense, an income or the palette, chosen by the launching
 * intent's action, and closes once the sheet is gone. onCreate reads the theme, currency and
 * language preferences and waits for local storage to open. It then builds a MainViewModel and
 * asks it to open the matching sheet. The view model's ui state decides which sheet is drawn.
 * openApp hands control to MainActivity with an action string and ends this activity.
 */
package com.privinia.kopilca

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.privinia.kopilca.data.ThemeMode
import com.privinia.kopilca.data.model.Kind
import com.privinia.kopilca.data.model.Lang
import com.privinia.kopilca.data.model.Money
import com.privinia.kopilca.ui.main.EntrySheet
import com.privinia.kopilca.ui.main.MainViewModel
import com.privinia.kopilca.ui.main.QuickSheet
import com.privinia.kopilca.ui.theme.KopilkaTheme
import com.privinia.kopilca.widget.Actions
import kotlinx.coroutines.delay

/**
 * Headless activity that shows a quick-add sheet for the action in the intent.
 * If local storage cannot be opened, the main app is opened instead.
 * - "expense" → entry form on the expense kind;
 * - "income" → entry form on the income kind;
 * - anything else → quick palette.
 *
 * Once no sheet is shown any more, this activity finishes. Requests for the
 * full statement open the main app via MainActivity.
 */
class QuickActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val container = (application as KopilkaApp).container
        // An intent without an action falls back to "quick", which reaches the palette branch
        // below.
        val action = Actions.of(intent) ?: "quick"

        setContent {
            val prefTheme by container.prefs.theme.collectAsStateWithLifecycle(initialValue = ThemeMode.SYSTEM)
            val prefCurrency by container.prefs.currency.collectAsStateWithLifecycle(initialValue = "RUB")
            val prefLang by container.prefs.language.collectAsStateWithLifecycle(initialValue = "")
            // These run on every recomposition, so language and currency follow preference
            // changes. Until the stores emit, the initial values given above are used.
            Lang.apply(prefLang)
            Money.currency = prefCurrency
            val dark = when (prefTheme) {
                ThemeMode.LIGHT -> false
                ThemeMode.DARK -> true
                ThemeMode.SYSTEM -> isSystemInDarkTheme()
            }
            var ready by remember { mutableStateOf(false) }
            LaunchedEffect(Unit) {
                // If storage fails to open, no sheet is ever drawn and the main app is started
                // with the same action.
                if (container.openLocal()) ready = true else openApp(action)
            }
            // Nothing below is composed until storage is open, so the view model is never built
            // over an unopened container.
            if (!ready) return@setContent
            KopilkaTheme(dark, false, true) {
                // The factory runs only when this activity has no MainViewModel yet. The existing
                // one is reused across recompositions and configuration changes.
                val vm: MainViewModel = viewModel(factory = viewModelFactory {
                    initializer {
                        MainViewModel(
                            container.entries, container.accountOrNull(), container.suggestions,
                            container.prefs,
                        )
                    }
                })
                val ui by vm.ui.collectAsStateWithLifecycle()
                var opened by remember { mutableStateOf(false) }
                LaunchedEffect(Unit) {
                    when (action) {
                        "expense" -> vm.newEntry(Kind.EXPENSE)
                        "income" -> vm.newEntry(Kind.INCOME)
                        else -> vm.openQuick()
                    }
                    // Setting opened only after the open request is issued keeps the close check
                    // below from firing before any sheet could appear.
                    opened = true
                }

                val quick = ui.quick
                if (quick != null) {
                    QuickSheet(
                        q = quick,
                        vm = vm,
                        onStatement = { openApp("statement") },
                    )
                }
                val form = ui.form
                if (form != null) {
                    EntrySheet(
                        f = form,
                        vm = vm,
                        onStatement = { openApp("statement") },
                    )
                }
                // The effect is keyed on opened and on the "nothing shown" flag, so it restarts
                // when either changes. If a sheet reappears during the 300 ms pause, the pending
                // coroutine is cancelled and finish is skipped.
                LaunchedEffect(opened, ui.quick == null && ui.form == null) {
                    if (opened && ui.quick == null && ui.form == null) {
                        // No sheet is shown any more: close after a short pause.
                        delay(300)
                        finish()
                    }
                }
            }
        }
    }

    /** Opens the app and ends this headless activity. */
    fun openApp(action: String) {
        // setClass sends the intent to MainActivity, whatever component Actions.intent may have
        // set.
        startActivity(Actions.intent(this, action).setClass(this, MainActivity::class.java))
        finish()
    }
}
