/*
 * Compose UI for transactions suggested from bank notifications. It has a setting row that turns
 * notification interception on or off, a card showing how many suggestions are pending, and a
 * bottom sheet that lists each suggestion with accept, dismiss and edit actions. The sheet reads
 * the list from MainViewModel's state flow and sends every action back to the view model, which
 * owns the list. Duplicate checks are asked of the view model for each row and again for the
 * bulk-accept count. Each row picks its category and colour from the sign of the amount.
 */
package com.privinia.kopilca.ui.main

import android.content.Context
import android.content.Intent
import android.provider.Settings
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.core.app.NotificationManagerCompat
import androidx.lifecycle.compose.LifecycleResumeEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.privinia.kopilca.data.bank.BankCategories
import com.privinia.kopilca.data.bank.Suggestion
import com.privinia.kopilca.data.model.Categories
import com.privinia.kopilca.data.model.Kind
import com.privinia.kopilca.data.model.Lang
import com.privinia.kopilca.data.model.Money
import com.privinia.kopilca.ui.Ru
import com.privinia.kopilca.ui.theme.CategoryBadge
import com.privinia.kopilca.ui.theme.Glyph
import com.privinia.kopilca.ui.theme.KopilkaIcons
import com.privinia.kopilca.ui.theme.KopilkaTheme
import com.privinia.kopilca.ui.theme.SoftSwitch
import java.util.Locale

private val locale: Locale get() = Lang.locale

/**
 * True only when this app's package is among the enabled notification listener packages. It
 * reflects the system setting at the moment of the call, so callers must check again after the
 * user comes back from settings.
 */
internal fun notificationAccessGranted(context: Context): Boolean =
    NotificationManagerCompat.getEnabledListenerPackages(context).contains(context.packageName)

/** Тумблер перехвата, пересматриваемый при возврате в приложение (после системных настроек). */
@Composable
fun BankNotificationsSetting(on: Boolean, onToggle: (Boolean) -> Unit, privacy: Boolean = true) {
    val colors = KopilkaTheme.colors
    val context = LocalContext.current
    // Computed once when the composable enters composition; remember alone would keep a stale
    // value after the user grants access in system settings, which is why the resume effect below
    // refreshes it.
    var granted by remember { mutableStateOf(notificationAccessGranted(context)) }
    // Keyed on Unit so it is registered once; every ON_RESUME recomputes granted, for example
    // after returning from the listener settings screen. The pause/dispose block has nothing to
    // undo.
    LifecycleResumeEffect(Unit) {
        granted = notificationAccessGranted(context)
        onPauseOrDispose {}
    }
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(Ru.BANK_NOTIF, modifier = Modifier.weight(1f))
        Spacer(Modifier.width(16.dp))
        // The switch shows on only when both the preference and the system permission hold, so
        // with on=true but no access it appears off. Turning it on without access first reports
        // the choice through onToggle and then opens the listener settings; FLAG_ACTIVITY_NEW_TASK
        // lets startActivity work from whatever Context LocalContext provides.
        SoftSwitch(
            checked = on && granted,
            onCheckedChange = { wanted ->
                onToggle(wanted)
                if (wanted && !granted) context.startActivity(
                    Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                )
            },
        )
    }
    // Shown only when the preference is on but access is missing, giving a second path to the
    // system settings without flipping the switch.
    if (on && !granted) TextButton(onClick = {
        context.startActivity(
            Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
        )
    }) { Text(Ru.BANK_NOTIF_GRANT) }
    if (privacy) Text(Ru.BANK_NOTIF_PRIVACY, color = colors.muted, style = MaterialTheme.typography.bodySmall)
}

/** Карточка с числом предложений; по нажатию открывает их список. */
@Composable
fun SuggestionsCard(count: Int, onOpen: () -> Unit) {
    val colors = KopilkaTheme.colors
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(MaterialTheme.shapes.large)
            .background(colors.card)
            .clickable(onClick = onOpen)
            .padding(horizontal = 20.dp, vertical = 16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(modifier = Modifier.weight(1f)) {
            // The "{0}" placeholder in the title is replaced by the count, so count 3 puts "3"
            // into the text.
            Text(Ru.SUGGESTIONS_TITLE.replace("{0}", count.toString()), fontWeight = FontWeight.SemiBold)
            Text(Ru.SUGGESTIONS_HINT, color = colors.muted, style = MaterialTheme.typography.bodySmall)
        }
        Glyph(icon = KopilkaIcons.chevronRight, size = 24, color = colors.muted)
    }
}

@Composable
fun SuggestionsSheet(vm: MainViewModel, onClose: () -> Unit) {
    val colors = KopilkaTheme.colors
    // Collection pauses while the owner's lifecycle is below STARTED, and the list recomposes
    // whenever the view model emits a new value.
    val suggestions by vm.suggestions.collectAsStateWithLifecycle()
    // skipPartiallyExpanded makes the sheet open straight to full height, with no half-open stop.
    ModalBottomSheet(
        onDismissRequest = onClose,
        modifier = sheetTopGap,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        containerColor = colors.bg,
    ) {
        // Список прокручивается, кнопка «Принять всё» закреплена под ним.
        Column(modifier = Modifier.fillMaxWidth().navigationBarsPadding()) {
            // weight(1f) gives the scrolling list only the height left over, so the bulk button
            // below stays on screen however long the list grows.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 20.dp, vertical = 8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Text(Ru.SUGGESTIONS_SHEET, style = MaterialTheme.typography.titleLarge)
                Text(Ru.SUGGESTIONS_SHEET_HINT, color = colors.muted, style = MaterialTheme.typography.bodySmall)
                if (suggestions.isEmpty()) {
                    Text(Ru.SUGGESTIONS_EMPTY, modifier = Modifier.padding(vertical = 16.dp), color = colors.muted)
                }
                for (s in suggestions) {
                    // Duplicates stay in the list with a warning line and keep their own accept
                    // and dismiss buttons.
                    val duplicate = vm.isDuplicate(s)
                    SuggestionRow(
                        s, duplicate,
                        onEdit = {
                            onClose()
                            vm.editSuggestion(s)
                        },
                        onAccept = { vm.acceptSuggestion(s) },
                        onDismiss = { vm.dismissSuggestion(s) },
                    )
                }
            }
            // Counts only non-duplicates, and the button appears only for two or more. For
            // example, 3 suggestions with 1 duplicate give 2, so the button shows; with a single
            // importable suggestion the user accepts it from its row instead. isDuplicate is
            // evaluated again here for every suggestion.
            val importable = suggestions.count { !vm.isDuplicate(it) }
            if (importable > 1) Button(
                onClick = {
                    vm.acceptAllSuggestions()
                    onClose()
                },
                modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 8.dp).height(52.dp),
            ) { Text(Ru.SUGGESTIONS_ALL.replace("{0}", importable.toString())) }
        }
    }
}

@Composable
private fun SuggestionRow(
    s: Suggestion,
    duplicate: Boolean,
    onEdit: () -> Unit,
    onAccept: () -> Unit,
    onDismiss: () -> Unit,
) {
    val colors = KopilkaTheme.colors
    // A positive minor amount means income; zero and negative amounts are treated as expense.
    val isIncome = s.amountMinor > 0L
    // The category key comes from BankCategories applied to the suggestion converted to a bank
    // operation, and is looked up among income or expense categories according to the sign.
    val cat = Categories.byKey(BankCategories.of(s.toBankOp()), if (isIncome) Kind.INCOME else Kind.EXPENSE)
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(MaterialTheme.shapes.medium)
            .background(colors.card)
            .clickable(onClick = onEdit)
            .padding(start = 12.dp, top = 12.dp, bottom = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        CategoryBadge(cat.key, size = 34.dp)
        Spacer(Modifier.width(12.dp))
        Column(modifier = Modifier.weight(1f)) {
            // A suggestion with an empty merchant shows the category title instead.
            Text(s.merchant.ifEmpty { cat.title }, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text(
                "${s.bank} · ${cat.title} · ${Lang.dayMonth(s.localDate, true)}",
                color = colors.muted, maxLines = 1, overflow = TextOverflow.Ellipsis,
                style = MaterialTheme.typography.bodySmall,
            )
            if (duplicate)
                Text(Ru.SUGGESTION_DUPLICATE, color = colors.expense, style = MaterialTheme.typography.bodySmall)
        }
        // The amount is formatted in the suggestion's own currency; income uses the income colour,
        // anything else the default text colour.
        Text(
            Money.format(s.amountMinor, true, s.currency),
            color = if (isIncome) colors.income else MaterialTheme.colorScheme.onSurface,
        )
        // The check icon calls onAccept and the close icon calls onDismiss, while a tap on the
        // rest of the row calls onEdit.
        IconButton(onClick = onAccept) { Glyph(KopilkaIcons.check, 24, colors.income, Ru.QUICK_PARSE) }
        IconButton(onClick = onDismiss) { Glyph(KopilkaIcons.close, 22, colors.muted, Ru.DELETE) }
    }
}
