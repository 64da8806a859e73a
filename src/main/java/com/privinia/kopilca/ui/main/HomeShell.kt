/*
 * The main screen: four tabs under a bottom bar (Budget, Activity, Calendar, Settings) and, over
 * them, the sheets that MainUi opens, the snack with undo, one-shot notices and the welcome offer.
 * A pending launcher action (widget, shortcut) opens its sheet or the document picker once and is
 * then reported handled.
 */
package com.privinia.kopilca.ui.main

import android.content.Context
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SnackbarResult
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.privinia.kopilca.data.ThemeMode
import com.privinia.kopilca.data.model.Kind
import com.privinia.kopilca.ui.Ru
import com.privinia.kopilca.ui.theme.Glyph
import com.privinia.kopilca.ui.theme.KopilkaIcons
import com.privinia.kopilca.ui.theme.KopilkaTheme

/** Tab indices, in the bar's order. */
internal const val TAB_BUDGET = 0
/**
 * The values double as indices into the labels list and the triggers list below, so the bar's
 * order, these constants and both lists must change together.
 */
internal const val TAB_FLOW = 1
internal const val TAB_CALENDAR = 2
internal const val TAB_SETTINGS = 3

/** The statement types the document picker offers. */
internal val STATEMENT_TYPES = arrayOf("application/pdf", "text/csv", "text/comma-separated-values", "text/plain")

/** Reads a picked document whole; null when it can't be read. */
internal fun readDocument(context: Context, uri: Uri): ByteArray? =
    context.contentResolver.openInputStream(uri)?.use { it.readBytes() }

/**
 * The caller owns tab, so changing it from outside switches the screen. Every lasting setting
 * (theme, chart style, currency, bank notifications, sync) is read from a parameter and written
 * back through its callback, never stored here.
 */
@Composable
fun HomeShell(
    viewModel: MainViewModel,
    themeMode: ThemeMode,
    onThemeMode: (ThemeMode) -> Unit,
    access: Access,
    chartStyle: ChartStyle,
    onChartStyle: (ChartStyle) -> Unit,
    currency: String,
    onCurrency: (String) -> Unit,
    bankNotifications: Boolean,
    onBankNotifications: (Boolean) -> Unit,
    onOpenAuth: () -> Unit,
    onLogout: () -> Unit,
    onSetSync: suspend (Boolean, Boolean) -> String?,
    onDeleteAccount: suspend (String, Boolean) -> String?,
    showOffer: Boolean,
    onOffer: () -> Unit,
    tab: MutableIntState,
    pendingAction: String?,
    onPendingActionHandled: () -> Unit,
) {
    val vm = viewModel
    val c = KopilkaTheme.colors
    val context = LocalContext.current
    // collectAsStateWithLifecycle collects only while the screen is at least started, so ui holds
    // the view model's latest state whenever the screen is shown.
    val ui by vm.ui.collectAsStateWithLifecycle()
    // Each tap on a tab bumps its trigger, which plays the tab icon's animation once.
    val triggers = remember { List(4) { mutableIntStateOf(0) } }
    // A positive bump asks the Budget tab to open a new position.
    var addPosition by rememberSaveable { mutableIntStateOf(0) }

    // OpenDocument hands back null when the picker is cancelled, and then nothing happens;
    // otherwise the view model gets a function that reads the bytes rather than the bytes
    // themselves, and readDocument yields null for a stream that can't be opened.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) vm.openStatement { readDocument(context, uri) }
    }
    // One launcher serves the pending action, the welcome offer, the Flow and Settings tabs and
    // the entry and quick sheets; STATEMENT_TYPES is the MIME filter the picker offers.
    val openPicker = { picker.launch(STATEMENT_TYPES) }

    // Keyed on the action string, so the effect runs again only when it changes; a null action
    // returns before the handled callback, while an unrecognised string matches no branch yet is
    // still reported handled.
    LaunchedEffect(pendingAction) {
        when (pendingAction ?: return@LaunchedEffect) {
            "expense" -> vm.newEntry(Kind.EXPENSE)
            "income" -> vm.newEntry(Kind.INCOME)
            "quick" -> vm.openQuick()
            "statement" -> openPicker()
        }
        onPendingActionHandled()
    }

    val snackbar = remember { SnackbarHostState() }
    // showSnackbar suspends until the snack is dismissed or its action tapped, so snackShown runs
    // only after it is gone; the Undo label is offered only while ui.undo is set, and tapping it
    // calls undoDelete before snackShown.
    LaunchedEffect(ui.snack) {
        if (ui.snack.isEmpty()) return@LaunchedEffect
        val result = snackbar.showSnackbar(
            ui.snack,
            actionLabel = if (ui.undo != null) Ru.UNDO else null,
            duration = SnackbarDuration.Short,
        )
        if (result == SnackbarResult.ActionPerformed) vm.undoDelete()
        vm.snackShown()
    }
    // Notices meant for a place ("categories", "sync", …) are shown there; the rest come here.
    LaunchedEffect(ui.notice, ui.noticeAt) {
        // A notice with a place in noticeAt is skipped here and left to that place; keying on both
        // fields reruns the check when either changes.
        if (ui.notice.isEmpty() || ui.noticeAt.isNotEmpty()) return@LaunchedEffect
        // Both effects share one host state, which shows a single snack at a time, so a notice
        // waits behind a snack that is still up.
        snackbar.showSnackbar(ui.notice)
        vm.noticeShown()
    }

    // While the offer is up it replaces the whole Scaffold, and each choice first calls onOffer.
    // Choosing positions selects the Budget tab and bumps addPosition, which BudgetScreen
    // receives; the sheets at the end sit outside this branch, so an entry started here opens over
    // the offer.
    if (showOffer) WelcomeScreen(
            guest = true,
            onPositions = { onOffer(); tab.intValue = TAB_BUDGET; addPosition++ },
            onStatement = { onOffer(); openPicker() },
            onExpense = { onOffer(); vm.newEntry(Kind.EXPENSE) },
            onClose = onOffer,
        )
    else Scaffold(
        containerColor = c.bg,
        snackbarHost = { SnackbarHost(snackbar) },
        // the "+" that the empty month points at: a new record (the sheet switches expense/income)
        floatingActionButton = {
            if (tab.intValue != TAB_SETTINGS) FloatingActionButton(
                onClick = { vm.newEntry(Kind.EXPENSE) },
                containerColor = c.income,
                contentColor = c.bg,
            ) { Glyph(KopilkaIcons.add, description = Ru.ADD_ENTRY) }
        },
        bottomBar = {
            NavigationBar(containerColor = c.card) {
                val labels = listOf(Ru.BUDGET, Ru.FLOW_TAB, Ru.CALENDAR, Ru.SETTINGS)
                labels.forEachIndexed { i, label ->
                    NavigationBarItem(
                        selected = tab.intValue == i,
                        onClick = { tab.intValue = i; triggers[i].intValue++ },
                        icon = {
                            val t = triggers[i].intValue
                            when (i) {
                                TAB_BUDGET -> WalletNavIcon(t)
                                // Only the scales icon also receives whether its tab is selected.
                                TAB_FLOW -> ScalesNavIcon(t, tab.intValue == i)
                                TAB_CALENDAR -> CalendarNavIcon(t)
                                else -> GearNavIcon(t)
                            }
                        },
                        label = { Text(label, maxLines = 1) },
                        colors = NavigationBarItemDefaults.colors(indicatorColor = c.bg),
                    )
                }
            }
        },
    ) { padding ->
        Box(Modifier.fillMaxSize().background(c.bg).padding(top = padding.calculateTopPadding())) {
            // The Scaffold's bottom padding covers the navigation bar; it is not applied to the
            // Box but passed, plus 8 dp, to each tab as bottomInset, while the top padding is
            // applied on the Box itself.
            val bottomInset = padding.calculateBottomPadding() + 8.dp
            // A tab value outside 0..3 draws no screen, only the bar.
            when (tab.intValue) {
                TAB_BUDGET -> BudgetScreen(vm, chartStyle, onChartStyle, bottomInset, addPosition)
                TAB_FLOW -> FlowScreen(vm, bottomInset, onStatement = openPicker)
                TAB_CALENDAR -> CalendarScreen(vm, bottomInset)
                TAB_SETTINGS -> SettingsScreen(
                    vm, themeMode, onThemeMode, access, currency, onCurrency, bankNotifications, onBankNotifications,
                    onOpenAuth, onLogout, onSetSync, onDeleteAccount, openPicker, bottomInset,
                )
            }
        }
    }

    // Each sheet or dialog is composed whenever its MainUi field is non-null, whatever the tab or
    // the offer; when more than one is set they are all composed, in this order.
    ui.form?.let { EntrySheet(it, vm, onStatement = openPicker) }
    ui.quick?.let { QuickSheet(it, vm, onStatement = openPicker) }
    ui.category?.let { CategorySheet(it, vm) }
    ui.goal?.let { GoalSheet(it, vm) }
    ui.import?.let { ImportSheet(it, vm) }
    ui.similar?.let { SimilarMoveDialog(it, vm) }
}
