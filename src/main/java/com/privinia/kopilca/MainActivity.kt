/*
 * Hosts the whole Compose interface in one activity. It turns stored preferences into theme,
 * language, currency and accessibility state, then draws one of four screens chosen by
 * AppViewModel's screen flow. Launcher intents are parsed by Actions.of into the container's
 * shared pendingAction, which HomeShell receives and clears through onPendingActionHandled.
 * Preference changes are written in coroutines launched from the composition scope. The new values
 * return through the collected flows rather than through local state, so the prefs store stays the
 * single source for every setting.
 */
package com.privinia.kopilca

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.core.view.WindowCompat
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.privinia.kopilca.data.ThemeMode
import com.privinia.kopilca.data.model.Categories
import com.privinia.kopilca.data.model.Lang
import com.privinia.kopilca.data.model.Money
import com.privinia.kopilca.ui.AppViewModel
import com.privinia.kopilca.ui.Screen
import com.privinia.kopilca.ui.auth.AuthScreen
import com.privinia.kopilca.ui.auth.AuthViewModel
import com.privinia.kopilca.ui.main.Access
import com.privinia.kopilca.ui.main.AdoptGuestDialog
import com.privinia.kopilca.ui.main.ChartStyle
import com.privinia.kopilca.ui.main.HomeShell
import com.privinia.kopilca.ui.main.MainViewModel
import com.privinia.kopilca.ui.main.SyncConsentDialog
import com.privinia.kopilca.ui.onboarding.OnboardingScreen
import com.privinia.kopilca.ui.theme.KopilkaTheme
import com.privinia.kopilca.ui.theme.ThemeFlood
import com.privinia.kopilca.widget.Actions
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent replaces the stored intent, so any later read of intent sees this one rather
        // than the intent that first launched the activity.
        setIntent(intent)
        // Перетап по ярлыку/значку уже поднятого приложения; вкладку ставит HomeShell.
        Actions.of(intent)?.let { (application as KopilkaApp).container.pendingAction.value = it }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Content is drawn behind the system bars; the colour of their icons is set further down,
        // once the theme is resolved.
        enableEdgeToEdge()
        // The application container is shared by every screen below: prefs, api, entries,
        // suggestions and pendingAction all come from it.
        val container = (application as KopilkaApp).container
        // Холодный запуск по ярлыку/значку; при пересоздании активности не перечитываем.
        if (savedInstanceState == null) container.pendingAction.value = Actions.of(intent)

        setContent {
            // The initial values are used only until each preference flow first emits: SYSTEM
            // theme, an empty chart id, "RUB", and an empty language.
            val theme by container.prefs.theme.collectAsStateWithLifecycle(ThemeMode.SYSTEM)
            val chart by container.prefs.chart.collectAsStateWithLifecycle("")
            val currency by container.prefs.currency.collectAsStateWithLifecycle("RUB")
            val language by container.prefs.language.collectAsStateWithLifecycle("")
            // Lang, Money.currency and Categories.subsOn are global objects set during
            // composition, so anything composed below them on this pass already sees the current
            // values.
            Lang.apply(language)
            Money.currency = currency
            val bankNotifs by container.prefs.bankNotifications.collectAsStateWithLifecycle(false)
            val colorBlind by container.prefs.colorBlind.collectAsStateWithLifecycle(false)
            val animations by container.prefs.animations.collectAsStateWithLifecycle(true)
            val subsOn by container.prefs.subcategoriesOn.collectAsStateWithLifecycle(false)
            Categories.subsOn = subsOn
            // welcomed starts as null until prefs load, and showOffer tests it with == false. So
            // while it is null, showOffer is false and no offer is shown for that moment.
            val welcomed by container.prefs.welcomed.collectAsStateWithLifecycle(null)
            // Runs on every recomposition, so the container field follows the preference without a
            // separate collector.
            container.bankNotificationsOn = bankNotifs
            // Restarts only when language or currency changes, not on other recompositions.
            LaunchedEffect(language, currency) { applyLanguageAndCurrency(this@MainActivity) }
            // No initial value is passed because pendingAction already holds one; a value set in
            // onCreate or onNewIntent is read here.
            val pendingAction by container.pendingAction.collectAsStateWithLifecycle()

            // Example: SYSTEM on a device in night mode gives true; LIGHT always gives false
            // whatever the system setting.
            val darkTheme = when (theme) {
                ThemeMode.SYSTEM -> isSystemInDarkTheme()
                ThemeMode.LIGHT -> false
                ThemeMode.DARK -> true
            }
            // Системные панели подстраиваются под выбранную тему.
            LaunchedEffect(darkTheme) {
                WindowCompat.getInsetsController(window, window.decorView).apply {
                    // A light appearance means dark icons, so a light theme gets dark status and
                    // navigation bar icons and a dark theme gets light ones.
                    isAppearanceLightStatusBars = !darkTheme
                    isAppearanceLightNavigationBars = !darkTheme
                }
            }

            // Preference writes launched in this scope are cancelled if the composition is
            // disposed before they finish.
            val scope = rememberCoroutineScope()
            // Onboarding page and accounts step are saveable, so rotation or process recreation
            // returns the user to the same step.
            var onboardingPage by rememberSaveable { mutableIntStateOf(0) }
            var onboardingAccounts by rememberSaveable { mutableStateOf(false) }
            // The tab is passed to HomeShell as the state object itself, not its value, so
            // HomeShell can both read and change it. It outlives the key rebuild below.
            val homeTab = rememberSaveable { mutableIntStateOf(0) }
            // Access is rebuilt on each recomposition. Its callbacks are remembered, so their
            // identity stays the same between passes.
            val access = Access(
                colorBlind = colorBlind,
                onColorBlind = remember(scope, container) {
                    { value: Boolean -> scope.launch { container.prefs.setColorBlind(value) } }
                },
                animations = animations,
                onAnimations = remember(scope, container) {
                    { value: Boolean -> scope.launch { container.prefs.setAnimations(value) } }
                },
                language = language,
                onLanguage = remember(scope, container) {
                    { value: String -> scope.launch { container.prefs.setLanguage(value) } }
                },
            )

            KopilkaTheme(
                dark = darkTheme,
                colorBlind = colorBlind,
                animations = animations,
            ) {
              // The theme-change wave follows the animations setting, as KopilkaTheme above does.
              ThemeFlood(dark = darkTheme, animate = animations) {
                // Смена валюты или языка пересобирает всё дерево экранов.
                key(currency, language) {
                    // viewModel uses the class as the default key in the activity's store, so the
                    // rebuild caused by key() returns the same AppViewModel. The factory runs only
                    // when no instance exists yet.
                    val appViewModel = viewModel<AppViewModel>(
                        factory = remember(container) {
                            viewModelFactory {
                                initializer {
                                    AppViewModel(
                                        container.prefs, container.api, container.entries,
                                        onProfile = { progress ->
                                            container.suggestions.use(progress)
                                        },
                                    )
                                }
                            }
                        },
                    )
                    val screen by appViewModel.screen.collectAsStateWithLifecycle()
                    // Binding the delegated state to a local lets the is-checks below smart-cast
                    // it and read its fields.
                    when (val current = screen) {
                        Screen.Onboarding -> {
                            // Step and terms-accepted state live here rather than in
                            // OnboardingScreen, which only reports changes through onStep and
                            // onAccept.
                            OnboardingScreen(
                                theme = theme,
                                onTheme = remember(scope, container) {
                                    { value: ThemeMode ->
                                        scope.launch { container.prefs.setTheme(value) }
                                    }
                                },
                                currency = currency,
                                onCurrency = remember(scope, container) {
                                    { value: String ->
                                        scope.launch { container.prefs.setCurrency(value) }
                                    }
                                },
                                access = access,
                                onDone = remember(appViewModel) { { appViewModel.finishOnboarding() } },
                                step = onboardingPage,
                                onStep = remember { { value: Int -> onboardingPage = value } },
                                accepted = onboardingAccounts,
                                onAccept = remember {
                                    { value: Boolean -> onboardingAccounts = value }
                                },
                                subsOn = subsOn,
                                onSubs = remember(scope, container) {
                                    { value: Boolean ->
                                        scope.launch { container.prefs.setSubcategoriesOn(value) }
                                    }
                                },
                                bankNotif = bankNotifs,
                                onBankNotif = remember(scope, container) {
                                    { value: Boolean ->
                                        scope.launch { container.prefs.setBankNotifications(value) }
                                    }
                                },
                            )
                        }
                        Screen.Loading -> {
                            // Plain logo on the theme background while AppViewModel decides
                            // between onboarding, auth and main.
                            Box(
                                Modifier
                                    .fillMaxSize()
                                    .background(KopilkaTheme.colors.bg),
                            ) {
                                // A null contentDescription leaves the image out of accessibility
                                // announcements.
                                Image(
                                    painterResource(R.drawable.ic_logo),
                                    contentDescription = null,
                                    modifier = Modifier.align(Alignment.Center).size(72.dp),
                                )
                            }
                        }
                        is Screen.Auth -> {
                            // The key ties the view model to this Screen.Auth value: one with a
                            // different hashCode gets a new AuthViewModel carrying its own
                            // message, while an equal hashCode reuses the stored instance, whose
                            // message was fixed when it was created.
                            val auth = viewModel<AuthViewModel>(
                                key = "auth-${current.hashCode()}",
                                factory = remember(container, appViewModel, current) {
                                    viewModelFactory {
                                        initializer {
                                            AuthViewModel(
                                                container.api,
                                                onLoggedIn = appViewModel::loggedIn,
                                                initialMessage = current.message,
                                            )
                                        }
                                    }
                                },
                            )
                            // The handler is registered only when going back is allowed; otherwise
                            // the back press goes to the activity's default handling.
                            if (current.canGoBack) {
                                BackHandler { appViewModel.backToMain() }
                            }
                            AuthScreen(
                                vm = auth,
                                onSkip = remember(appViewModel) { { appViewModel.skip() } },
                                onBack = if (current.canGoBack) {
                                    remember(appViewModel) { { appViewModel.backToMain() } }
                                } else {
                                    null
                                },
                            )
                        }
                        is Screen.Main -> {
                            // The key holds both account and currency, so each pair gets its own
                            // MainViewModel. Example: account 5 with "EUR" gives "main-5-EUR", and
                            // a guest with a null account and "RUB" gives "main-null-RUB".
                            val main = viewModel<MainViewModel>(
                                key = "main-${current.account}-$currency",
                                factory = remember(container, current) {
                                    viewModelFactory {
                                        initializer {
                                            MainViewModel(
                                                container.entries,
                                                current.account,
                                                container.suggestions,
                                                container.prefs,
                                            )
                                        }
                                    }
                                },
                            )
                            HomeShell(
                                viewModel = main,
                                themeMode = theme,
                                onThemeMode = remember(scope, container) {
                                    { value: ThemeMode ->
                                        scope.launch { container.prefs.setTheme(value) }
                                    }
                                },
                                access = access,
                                chartStyle = ChartStyle.of(chart),
                                onChartStyle = remember(scope, container) {
                                    { value: ChartStyle ->
                                        scope.launch { container.prefs.setChart(value.key) }
                                    }
                                },
                                currency = currency,
                                onCurrency = remember(scope, container) {
                                    { value: String ->
                                        scope.launch { container.prefs.setCurrency(value) }
                                    }
                                },
                                bankNotifications = bankNotifs,
                                onBankNotifications = remember(scope, container) {
                                    { value: Boolean ->
                                        scope.launch { container.prefs.setBankNotifications(value) }
                                        // Без банковских уведомлений подсказки из них больше не нужны.
                                        if (!value) container.suggestions.clear()
                                    }
                                },
                                onOpenAuth = remember(appViewModel) { { appViewModel.openAuth() } },
                                onLogout = remember(appViewModel) { { appViewModel.logout() } },
                                onSetSync = setSyncAction(appViewModel),
                                onDeleteAccount = deleteAccountAction(appViewModel),
                                // Гостю, которого ещё не приветствовали, предлагаем вход.
                                showOffer = current.account == null &&
                                    welcomed?.contains(current.profile) == false &&
                                    !current.askSync && current.guestRecords == 0,
                                onOffer = remember(scope, container, current) {
                                    {
                                        // The write is launched and the lambda ends with Unit, so
                                        // it is typed as returning Unit rather than the launched
                                        // Job.
                                        scope.launch { container.prefs.setWelcomed(current.profile) }
                                        Unit
                                    }
                                },
                                tab = homeTab,
                                pendingAction = pendingAction,
                                onPendingActionHandled = remember(container) {
                                    { container.pendingAction.value = null }
                                },
                            )
                            // Only one dialog shows at a time, and adoption takes precedence over
                            // sync consent. showOffer requires guestRecords == 0 and !askSync, so
                            // the offer never appears together with either dialog.
                            if (current.guestRecords > 0) {
                                AdoptGuestDialog(current.guestRecords) { mine -> appViewModel.answerAdopt(mine) }
                            } else if (current.askSync) {
                                SyncConsentDialog { enabled -> appViewModel.answerSync(enabled) }
                            }
                        }
                    }
                }
              }
            }
        }
    }
}
