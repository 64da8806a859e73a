/*
 * The Settings tab: appearance (theme, language, colour-blind, animations, currency), categories,
 * the goals block and the recurring rules, bank notifications, data (import, clear all), the
 * account (sign-in card for a guest; server copy, sync now, sign out and account deletion when
 * signed in) and the privacy and terms links with the version. Every change goes to the callbacks
 * HomeShell hands over or to MainViewModel; the dialogs keep only their own draft state.
 */
package com.privinia.kopilca.ui.main

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.privinia.kopilca.BuildConfig
import com.privinia.kopilca.data.ThemeMode
import com.privinia.kopilca.data.model.Categories
import com.privinia.kopilca.data.model.Currencies
import com.privinia.kopilca.data.model.Kind
import com.privinia.kopilca.data.model.Lang
import com.privinia.kopilca.data.model.Money
import com.privinia.kopilca.data.model.RecurringRule
import com.privinia.kopilca.data.model.RepeatPeriod
import com.privinia.kopilca.ui.Ru
import com.privinia.kopilca.ui.onboarding.CurrencyDropdown
import com.privinia.kopilca.ui.theme.KopilkaTheme
import com.privinia.kopilca.ui.theme.Segmented
import com.privinia.kopilca.ui.theme.SoftButton
import com.privinia.kopilca.ui.theme.SoftField
import com.privinia.kopilca.ui.theme.SoftSwitch
import com.privinia.kopilca.ui.theme.screenGlow
import kotlinx.coroutines.launch

/**
 * Each block below is one lazy item, so blocks scrolled off screen are not composed, and the
 * recurring block is added only while rules exist.
 */
@Composable
fun SettingsScreen(
    vm: MainViewModel,
    themeMode: ThemeMode,
    onThemeMode: (ThemeMode) -> Unit,
    access: Access,
    currency: String,
    onCurrency: (String) -> Unit,
    bankNotifications: Boolean,
    onBankNotifications: (Boolean) -> Unit,
    onOpenAuth: () -> Unit,
    onLogout: () -> Unit,
    onSetSync: suspend (Boolean, Boolean) -> String?,
    onDeleteAccount: suspend (String, Boolean) -> String?,
    onStatement: () -> Unit,
    bottomInset: Dp,
) {
    val c = KopilkaTheme.colors
    val ui by vm.ui.collectAsStateWithLifecycle()
    val goalsShown by vm.goalsShown.collectAsStateWithLifecycle()
    val rules by vm.recurring.collectAsStateWithLifecycle()
    // These flows are collected with the lifecycle, so the blocks redraw whenever the view model's
    // goals switch, recurring rules or sync flag change.
    val syncOn by vm.syncOn.collectAsStateWithLifecycle()
    // Notices addressed to a place here are shown inline by that block; leaving the tab drops one
    // still up, so it doesn't come back on the next visit.
    DisposableEffect(vm) { onDispose { if (vm.ui.value.noticeAt in PLACES) vm.noticeShown() } }

    // The bottom padding adds BLOCK_GAP to the inset HomeShell computed from the navigation bar,
    // so the last card clears the bar by one extra block gap.
    LazyColumn(
        modifier = Modifier.fillMaxSize().screenGlow(c.bg, c.isDark).statusBarsPadding(),
        contentPadding = PaddingValues(start = SCREEN_SIDE, top = 8.dp, end = SCREEN_SIDE, bottom = bottomInset + BLOCK_GAP),
        verticalArrangement = Arrangement.spacedBy(BLOCK_GAP),
    ) {
        item {
            // Uppercasing with Lang.locale applies that locale's case rules rather than the device
            // default.
            Text(
                Ru.SETTINGS.uppercase(Lang.locale),
                style = MaterialTheme.typography.titleLarge,
                fontWeight = FontWeight.ExtraBold,
                modifier = Modifier.padding(horizontal = 8.dp),
            )
        }
        item {
            SettingsBlock(Ru.APPEARANCE) {
                Text(Ru.THEME_TITLE)
                // Segmented gets every ThemeMode entry; each label is drawn by calling
                // themeModeLabel with this Row's scope as its receiver, which lets the shared
                // button-style lambda be reused here.
                Segmented(ThemeMode.entries, themeMode, onThemeMode, Modifier.fillMaxWidth()) { mode ->
                    Row { HomeShellSlots.themeModeLabel(this, mode) }
                }
                AccessSettings(access)
                CurrencySetting(currency, onCurrency)
            }
        }
        item {
            SettingsBlock(Ru.CATEGORIES) {
                CategoriesSetting(vm)
                // The string must equal the noticeAt the view model sets, and it is also listed in
                // PLACES, which is what makes leaving the tab clear it.
                PlacedNotice(ui, "categories")
                Text(Ru.COUNTED_TITLE)
                CountedSetting(vm)
            }
        }
        item {
            // A null title gives a card with no heading; the switch writes straight to
            // setGoalsShown and shows whatever the goalsShown flow reports.
            SettingsBlock(null) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(Ru.GOALS_BLOCK, Modifier.weight(1f))
                    SoftSwitch(goalsShown) { vm.setGoalsShown(it) }
                }
            }
        }
        // With no recurring rules the whole card is left out rather than shown empty.
        if (rules.isNotEmpty()) item {
            SettingsBlock(Ru.RECURRING) {
                for (rule in rules) Row(verticalAlignment = Alignment.CenterVertically) {
                    // Each rule is one row: its summary from recurringRow and a stop button that
                    // deletes it by id with no confirmation.
                    Text(recurringRow(rule), Modifier.weight(1f))
                    TextButton(onClick = { vm.deleteRule(rule.id) }) { Text(Ru.RECURRING_STOP, color = c.expense) }
                }
            }
        }
        item { SettingsBlock(null) { BankNotificationsSetting(bankNotifications, onBankNotifications) } }
        // The data and account blocks get the same collected syncOn, so the clear dialog's wording
        // and the sync controls follow one flag.
        item { DataSettings(vm, ui, syncOn, onStatement) }
        item { AccountSettings(vm, ui, syncOn, onOpenAuth, onLogout, onSetSync, onDeleteAccount) }
        item {
            // LocalUriHandler opens the address with whatever handler the platform finds for it,
            // outside the app.
            val uri = LocalUriHandler.current
            Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
                TextButton({ uri.openUri("https://app.example/privacy") }, content = HomeShellSlots.privacyLink)
                TextButton({ uri.openUri("https://app.example/terms") }, content = HomeShellSlots.termsLink)
                // The version comes from BuildConfig.VERSION_NAME, put into the {0} placeholder.
                Text(Ru.VERSION.replace("{0}", BuildConfig.VERSION_NAME), color = c.muted, style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}

/** Where MainViewModel's notices for this tab go (MainUi.noticeAt). */
private val PLACES = setOf("categories", "data", "account")

/** One card of the settings, under an optional heading. */
@Composable
private fun SettingsBlock(title: String?, content: @Composable ColumnScope.() -> Unit) {
    val c = KopilkaTheme.colors
    // Every card clips to the large shape before painting the card colour, so the background
    // follows the rounded corners, and only then pads 16 dp inside.
    Column(
        Modifier.fillMaxWidth().clip(MaterialTheme.shapes.large).background(c.card).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        if (title != null) Text(title, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
        content()
    }
}

/** The notice MainViewModel addressed to [at] ("categories", "data", "account"), if one is up. */
@Composable
private fun PlacedNotice(ui: MainUi, at: String) {
    // Only shows the notice; clearing it is left to the view model and to the tab's dispose
    // effect, so it stays visible while the user remains on the tab.
    if (ui.noticeAt == at && ui.notice.isNotEmpty()) Text(ui.notice, color = KopilkaTheme.colors.income)
}

/** «Такси · 450 ₽, 5-го»: the note (or the category), the amount in the rule's currency, when. */
private fun recurringRow(rule: RecurringRule): String {
    // An empty note falls back to the category title, looked up with the rule's kind as well as
    // its key.
    val title = rule.note.ifEmpty { Categories.byKey(rule.category, Kind.of(rule.kind)).title }
    // The when covers each RepeatPeriod with no else: MONTH with day 5 gives the day-of-month text
    // with 5, WEEK a fixed text, and YEAR the day and month of anchorDate.
    val `when` = when (rule.period) {
        RepeatPeriod.MONTH -> Ru.DAY_OF_MONTH.replace("{0}", rule.day.toString())
        RepeatPeriod.WEEK -> Ru.REPEAT_WEEK
        RepeatPeriod.YEAR -> Ru.REPEAT_YEAR_HINT.replace("{0}", Lang.dayMonth(rule.anchorDate))
    }
    // Placeholders are filled as {0} title, {1} timing and {2} amount, the amount formatted in the
    // rule's own currency rather than the app's current one.
    return Ru.RECURRING_ROW.replace("{0}", title).replace("{1}", `when`)
        .replace("{2}", Money.format(rule.amountMinor, currency = rule.currency))
}

/** The dropdown picks a currency; a different one is asked about first, since old records drop out of the totals. */
@Composable
private fun CurrencySetting(currency: String, onCurrency: (String) -> Unit) {
    // asked holds the code waiting for confirmation; null means no dialog.
    var asked by remember { mutableStateOf<String?>(null) }
    // Picking the current currency again does nothing, so only a real change reaches the dialog.
    CurrencyDropdown(currency) { if (it != currency) asked = it }
    asked?.let { code ->
        AlertDialog(
            onDismissRequest = { asked = null },
            title = HomeShellSlots.currencyTitle,
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    // The chosen currency's symbol and title, looked up by code from Currencies.
                    Text(Currencies.byCode(code).let { "${it.symbol}  ${it.title}" }, fontWeight = FontWeight.SemiBold)
                    Text(Ru.CURRENCY_CHANGE_HINT)
                }
            },
            confirmButton = { TextButton(onClick = { asked = null; onCurrency(code) }) { Text(Ru.SAVE) } },
            dismissButton = { TextButton(onClick = { asked = null }, content = HomeShellSlots.currencyCancelButton) },
        )
    }
}

@Composable
private fun DataSettings(vm: MainViewModel, ui: MainUi, syncOn: Boolean, onStatement: () -> Unit) {
    val c = KopilkaTheme.colors
    // The clear-all confirmation is local state and is lost when the block leaves composition.
    var clearing by remember { mutableStateOf(false) }
    SettingsBlock(Ru.DATA) {
        Text(Ru.DATA_LOCAL, color = c.muted, style = MaterialTheme.typography.bodySmall)
        SoftButton(onStatement, Modifier.fillMaxWidth(), HomeShellSlots.importButton)
        TextButton(onClick = { clearing = true }) { Text(Ru.CLEAR_ALL, color = c.expense) }
        PlacedNotice(ui, "data")
    }
    // Clear All only asks; clearAll is called from the confirm button, which closes the dialog
    // first.
    if (clearing) AlertDialog(
        onDismissRequest = { clearing = false },
        title = HomeShellSlots.clearTitle,
        // With a server copy the records go there too, as tombstones on the next sync.
        text = { Text(if (syncOn) Ru.CLEAR_TEXT_SERVER else Ru.CLEAR_TEXT) },
        confirmButton = {
            TextButton(onClick = { clearing = false; vm.clearAll() }) { Text(Ru.CLEAR_YES, color = c.expense) }
        },
        dismissButton = { TextButton(onClick = { clearing = false }, content = HomeShellSlots.clearCancelButton) },
    )
}

@Composable
private fun AccountSettings(
    vm: MainViewModel,
    ui: MainUi,
    syncOn: Boolean,
    onOpenAuth: () -> Unit,
    onLogout: () -> Unit,
    onSetSync: suspend (Boolean, Boolean) -> String?,
    onDeleteAccount: suspend (String, Boolean) -> String?,
) {
    val c = KopilkaTheme.colors
    val scope = rememberCoroutineScope()
    // A null account means a guest: the sign-in card is drawn and the function returns before the
    // dialog flags are remembered, so those flags exist only while signed in and start over after
    // each sign-in.
    val account = vm.account
    if (account == null) {
        SettingsBlock(Ru.GUEST_TITLE) {
            Text(Ru.GUEST_TEXT, color = c.muted)
            SoftButton(onOpenAuth, Modifier.fillMaxWidth(), HomeShellSlots.signInButton)
        }
        return
    }
    var syncOff by remember { mutableStateOf(false) }
    var loggingOut by remember { mutableStateOf(false) }
    var deleting by remember { mutableStateOf(false) }
    SettingsBlock(Ru.ACCOUNT) {
        // The account string itself is the card's first line.
        Text(account, color = c.muted)
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(Ru.SERVER_COPY)
                Text(if (syncOn) Ru.SERVER_COPY_ON else Ru.SERVER_COPY_OFF, color = c.muted, style = MaterialTheme.typography.bodySmall)
            }
            // Turning the switch on runs SyncOnAction at once in this screen's coroutine scope;
            // turning it off only opens the confirmation. The switch shows syncOn, so it flips
            // only once that flag changes.
            SoftSwitch(syncOn) { on -> if (on) scope.launch { SyncOnAction(onSetSync)() } else syncOff = true }
        }
        // Sync now is offered only while the server copy is on; its action is remembered per view
        // model.
        if (syncOn) SoftButton(remember(vm) { SyncNowAction(vm) }, Modifier.fillMaxWidth(), HomeShellSlots.syncNowButton)
        PlacedNotice(ui, "account")
        // Sign out and delete only raise their dialogs; nothing happens until the dialog's own
        // confirm.
        TextButton(onClick = { loggingOut = true }) { Text(Ru.LOGOUT) }
        TextButton(onClick = { deleting = true }) { Text(Ru.DELETE_ACCOUNT, color = c.expense) }
    }
    // Each dialog is composed while its flag is set and gets a close callback that clears the
    // flag, which also discards the dialog's draft state.
    if (syncOff) SyncOffDialog(onSetSync) { syncOff = false }
    if (loggingOut) LogoutDialog(vm, onLogout) { loggingOut = false }
    if (deleting) DeleteAccountDialog(onDeleteAccount) { deleting = false }
}

/** Turning the server copy off, optionally erasing what is already there. */
@Composable
private fun SyncOffDialog(onSetSync: suspend (Boolean, Boolean) -> String?, onClose: () -> Unit) {
    // rememberCoroutineScope ties the launched work to this dialog, so closing the dialog cancels
    // a request still running.
    val scope = rememberCoroutineScope()
    // wipe, busy and error go to SyncOffAction as state objects; it runs after the click handler
    // returns, so it can write its results back only through them.
    val wipe = remember { mutableStateOf(false) }
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    AlertDialog(
        onDismissRequest = onClose,
        title = HomeShellSlots.syncOffTitle,
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Text(Ru.SYNC_OFF_TEXT)
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(Ru.SYNC_OFF_WIPE, Modifier.weight(1f))
                    // The wipe choice stays a local draft until confirm, when SyncOffAction
                    // receives it along with onSetSync.
                    SoftSwitch(wipe.value) { wipe.value = it }
                }
                // A failure message shows in the expense colour under the switch; confirm clears
                // it and sets busy, which disables the button until the action resets it.
                error.value?.let { Text(it, color = KopilkaTheme.colors.expense) }
            }
        },
        confirmButton = {
            TextButton(
                onClick = { busy.value = true; error.value = null; scope.launch { SyncOffAction(onSetSync, onClose, wipe, busy, error)() } },
                enabled = !busy.value,
                content = HomeShellSlots.turnOffButton,
            )
        },
        dismissButton = { TextButton(onClick = onClose, content = HomeShellSlots.syncOffCancelButton) },
    )
}

/** Signing out: records not yet on the server are sent first when possible, and what is left is counted. */
@Composable
private fun LogoutDialog(vm: MainViewModel, onLogout: () -> Unit, onClose: () -> Unit) {
    // unsent starts at 0, so the warning stays hidden until UnsentSyncAction writes a positive
    // count.
    val unsent = remember { mutableStateOf(0) }
    // Runs once when the dialog opens, keyed on the view model, and is cancelled if the dialog
    // closes first.
    LaunchedEffect(vm) { UnsentSyncAction(vm, unsent)() }
    // Confirm closes the dialog and calls onLogout whatever the unsent count is; the warning
    // informs but does not block.
    AlertDialog(
        onDismissRequest = onClose,
        title = HomeShellSlots.logoutTitle,
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Text(Ru.LOGOUT_HINT)
                if (unsent.value > 0) Text(
                    Ru.LOGOUT_WARN_TEXT.replace("{0}", unsent.value.toString()),
                    color = KopilkaTheme.colors.expense,
                )
            }
        },
        confirmButton = { TextButton(onClick = { onClose(); onLogout() }) { Text(Ru.LOGOUT) } },
        dismissButton = { TextButton(onClick = onClose, content = HomeShellSlots.logoutCancelButton) },
    )
}

/** Deleting the account needs the password; "also erase here" drops the records on this phone too. */
@Composable
private fun DeleteAccountDialog(onDeleteAccount: suspend (String, Boolean) -> String?, onClose: () -> Unit) {
    // As in the sync dialog, the launched request belongs to this dialog's scope and ends if the
    // dialog leaves composition.
    val scope = rememberCoroutineScope()
    // The password is a draft held only by the dialog; the field masks it with
    // PasswordVisualTransformation, and editing it clears any error.
    val password = remember { mutableStateOf("") }
    val wipe = remember { mutableStateOf(false) }
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    // Confirm is enabled only while no request runs and the password is non-empty; unlike the sync
    // dialog, pressing it does not clear the last error, which goes only when the password is
    // edited.
    AlertDialog(
        onDismissRequest = onClose,
        title = HomeShellSlots.deleteAccountTitle,
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Text(Ru.DELETE_ACCOUNT_TEXT)
                // The error from the last attempt marks the field and becomes its supporting text;
                // with no error the supporting slot gets null.
                SoftField(
                    value = password.value,
                    onValueChange = { password.value = it; error.value = null },
                    modifier = Modifier.fillMaxWidth(),
                    label = HomeShellSlots.passwordLabel,
                    singleLine = true,
                    isError = error.value != null,
                    supportingText = error.value?.let { e -> { Text(e) } },
                    visualTransformation = PasswordVisualTransformation(),
                )
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(Ru.DELETE_LOCAL_TOO, Modifier.weight(1f))
                    // The wipe switch is passed, as state, to DeleteAccountAction together with
                    // the password.
                    SoftSwitch(wipe.value) { wipe.value = it }
                }
            }
        },
        confirmButton = {
            TextButton(
                onClick = {
                    busy.value = true
                    scope.launch { DeleteAccountAction(onDeleteAccount, onClose, password, wipe, busy, error)() }
                },
                enabled = !busy.value && password.value.isNotEmpty(),
                content = HomeShellSlots.deleteAccountButton,
            )
        },
        dismissButton = { TextButton(onClick = onClose, content = HomeShellSlots.deleteAccountCancelButton) },
    )
}
