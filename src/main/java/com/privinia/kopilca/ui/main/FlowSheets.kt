/*
 * The sheets and the dialog the Activity tab leads to, composed by HomeShell from MainUi: the
 * category sheet (the shown month's records of one category; some can be picked and moved to
 * another category or to a new one), the monthly-limit sheet (new, edit, delete) and the question
 * whether to move similar records after a record changed its category.
 */
package com.privinia.kopilca.ui.main

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.privinia.kopilca.data.model.Categories
import com.privinia.kopilca.data.model.Entry
import com.privinia.kopilca.data.model.GoalState
import com.privinia.kopilca.data.model.Kind
import com.privinia.kopilca.data.model.Money
import com.privinia.kopilca.data.model.SpendGoal
import com.privinia.kopilca.ui.Ru
import com.privinia.kopilca.ui.theme.CategoryBadge
import com.privinia.kopilca.ui.theme.CategoryIcons
import com.privinia.kopilca.ui.theme.Glyph
import com.privinia.kopilca.ui.theme.KopilkaIcons
import com.privinia.kopilca.ui.theme.KopilkaTheme
import com.privinia.kopilca.ui.theme.SoftChip
import com.privinia.kopilca.ui.theme.SoftField
import com.privinia.kopilca.ui.theme.categoryColor

/** The shown month's records of [open]; a tap edits one, the boxes pick some to move. */
@Composable
fun CategorySheet(open: OpenCategory, vm: MainViewModel) {
    val c = KopilkaTheme.colors
    // A plain value, not a delegate: lambdas built for one list (keys, semantics) keep reading that
    // list after records move out, instead of indexing the shorter new one.
    val entries = vm.categoryEntries.collectAsStateWithLifecycle().value
    // This state is read only for the month's income and expense totals, which are the
    // denominators of the share percentage below.
    val v by vm.view.collectAsStateWithLifecycle()
    val positions by vm.positions.collectAsStateWithLifecycle()
    val hidden by vm.hidden.collectAsStateWithLifecycle()
    // Rebuilt only when the position list changes. The key type is String?, so a row can look up
    // its position id directly, and an id that isn't listed gives null.
    val names: Map<String?, String> = remember(positions) { positions.associate { it.id to it.name } }
    val kind = if (open.income) Kind.INCOME else Kind.EXPENSE
    // State holders rather than plain values, as CreateFromSheetAction resets them itself.
    val selected = remember(open) { mutableStateOf(emptySet<String>()) }
    val creating = remember(open) { mutableStateOf(false) }
    val name = remember(open) { mutableStateOf("") }
    val error = remember(open) { mutableStateOf("") }
    // Moved records leave the list; only what is still listed counts as picked.
    val chosen = entries.map { it.id }.filterTo(HashSet()) { it in selected.value }
    // Only records in the current Money.currency are summed. Foreign-currency records still count
    // towards the number of records, but not towards the sum or the share.
    val sum = entries.filter { it.currency == Money.currency }.sumOf { it.amountMinor }
    // The key lambda indexes this same list, so the keys stay in step with the entries.size handed
    // to items below.
    val keyAt = CategorySheetKeyAt({ (it as Entry).id }, entries)

    ModalBottomSheet(
        onDismissRequest = { vm.closeCategory() },
        modifier = sheetTopGap,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        containerColor = c.bg,
    ) {
        LazyColumn(Modifier.fillMaxWidth().navigationBarsPadding(), contentPadding = PaddingValues(bottom = 16.dp)) {
            item {
                Column(Modifier.padding(horizontal = 20.dp, vertical = 8.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        CategoryBadge(open.key, size = 40.dp)
                        Spacer(Modifier.width(12.dp))
                        Text(Categories.fullTitle(open.key, kind), style = MaterialTheme.typography.titleLarge)
                    }
                    Text(Ru.CATEGORY_ENTRIES.replace("{0}", entries.size.toString()).replace("{1}", Money.format(sum)))
                    // The category sum is divided by the month's total of the same kind. When
                    // percentText gives an empty string, the whole percentage row is left out.
                    val share = percentText(sum, if (open.income) v.incomeMinor else v.expenseMinor)
                    // The caption is two lines by design, set beside the big percentage.
                    if (share.isNotEmpty()) Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(share, style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.SemiBold,
                            color = if (open.income) c.income else c.expense)
                        Spacer(Modifier.width(12.dp))
                        Text(if (open.income) Ru.SHARE_OF_INCOMES else Ru.SHARE_OF_EXPENSES,
                            color = c.muted, style = MaterialTheme.typography.bodySmall)
                    }
                    Text(Ru.CATEGORY_SHEET_HINT, color = c.muted, style = MaterialTheme.typography.bodySmall)
                    if (entries.isEmpty()) {
                        Text(Ru.CATEGORY_SHEET_EMPTY, Modifier.padding(vertical = 16.dp), color = c.muted)
                    } else {
                        // The toggle compares chosen with the list size. When every listed record
                        // is picked, a tap clears the selection; otherwise it picks them all. For
                        // example, with 3 of 5 picked, a tap picks all 5.
                        TextButton({ selected.value = if (chosen.size == entries.size) emptySet() else entries.map { it.id }.toSet() }) {
                            Text(if (chosen.size == entries.size) Ru.SELECT_NONE else Ru.SELECT_ALL)
                        }
                    }
                }
            }
            // Each item's key is the record id, with the index used only if keyAt yields null. The
            // content-type lookup is built on CategorySheetNoContentType, which returns null for
            // every item.
            items(entries.size, key = { keyAt(it) ?: it }, contentType = CategorySheetContentTypeAt(CategorySheetNoContentType, entries)) { i ->
                val e = entries[i]
                // The checkbox writes chosen plus or minus this id back to selected. This also
                // drops ids of records that have already left the list.
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Described by the record's note, so a screen reader says what is being picked.
                    Checkbox(
                        e.id in chosen,
                        { on -> selected.value = if (on) chosen + e.id else chosen - e.id },
                        Modifier.padding(start = 8.dp).semantics {
                            // A blank note falls back to the formatted amount, so the checkbox
                            // always gets some description.
                            contentDescription = e.note.ifBlank { Money.format(e.amountMinor) }
                        },
                        colors = CheckboxDefaults.colors(checkedColor = c.income),
                    )
                    // The weight gives the record all of the row that the checkbox leaves. The
                    // row's content comes from CategorySheetItem, which gets the index and the
                    // whole list.
                    Column(Modifier.weight(1f)) { CategorySheetItem(i, entries, names, vm) }
                }
            }
            // The move block exists only while at least one record that is still listed is picked.
            if (chosen.isNotEmpty()) item {
                Column(Modifier.padding(horizontal = 20.dp, vertical = 8.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text(Ru.MOVE_SELECTED.replace("{0}", chosen.size.toString()), style = MaterialTheme.typography.titleMedium)
                    Text(Ru.MOVE_TO, color = c.muted)
                    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // The target chips leave out the open category itself and every hidden
                        // category. A tap moves the chosen records and clears the selection, but
                        // the new-category field keeps its open state and typed name.
                        Categories.of(kind).filter { it.key != open.key && it.key !in hidden }.forEach { cat ->
                            SoftChip(
                                onClick = { vm.moveEntries(chosen, cat.key); selected.value = emptySet() },
                                label = { Text(cat.title) },
                                leadingIcon = { Icon(CategoryIcons.of(cat.key), null, Modifier.size(18.dp), tint = categoryColor(cat.key)) },
                            )
                        }
                        // This chip only opens the name field and marks itself selected; nothing
                        // is moved until the button below is pressed.
                        SoftChip(
                            onClick = { creating.value = true },
                            label = { Text(Ru.CATEGORY_NEW_CHIP_LONG) },
                            selected = creating.value,
                            leadingIcon = { Glyph(KopilkaIcons.add, 18, c.income) },
                        )
                    }
                    if (creating.value) {
                        // Names are cut to 30 characters as they are typed, and any edit clears
                        // the error shown under the field.
                        SoftField(
                            value = name.value,
                            onValueChange = { name.value = it.take(30); error.value = "" },
                            modifier = Modifier.fillMaxWidth(),
                            label = CategoriesUiSlots.categoryNameLabel,
                            singleLine = true,
                            isError = error.value.isNotEmpty(),
                            supportingText = if (error.value.isNotEmpty()) ({ Text(error.value) }) else null,
                        )
                        // The action is not remembered. It is rebuilt on every composition with
                        // the current chosen set, so it never acts on an older selection.
                        Button(CreateFromSheetAction(vm, chosen, name, error, selected, creating), Modifier.fillMaxWidth()) {
                            Text(Ru.CREATE_AND_MOVE)
                        }
                    }
                }
            }
        }
    }
}

/** New or edited monthly limit: which expenses, how much; an edited one also shows how it stands. */
@Composable
fun GoalSheet(f: GoalForm, vm: MainViewModel) {
    val c = KopilkaTheme.colors
    // Hidden categories are left out of the limit chips.
    val hidden by vm.hidden.collectAsStateWithLifecycle()
    // The progress list is used only to show how the edited limit stands.
    val progress by vm.goalProgress.collectAsStateWithLifecycle()
    ModalBottomSheet(
        onDismissRequest = { vm.closeGoal() },
        modifier = sheetTopGap,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        containerColor = c.bg,
    ) {
        Column(
            Modifier.fillMaxWidth().navigationBarsPadding().verticalScroll(rememberScrollState())
                .padding(start = 20.dp, end = 20.dp, top = 8.dp, bottom = 16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            Text(if (f.editing != null) Ru.GOAL_EDIT else Ru.GOAL_NEW, style = MaterialTheme.typography.titleLarge)
            // A new limit has editing set to null, which matches no goal, so the status block is
            // skipped. An edited limit shows it only while its progress is present in the list.
            progress.firstOrNull { it.goal.key == f.editing }?.let { p ->
                val (accent, verdict) = when (p.state) {
                    GoalState.OK -> c.income to Ru.GOAL_OK
                    GoalState.CLOSE -> c.gold to Ru.GOAL_CLOSE
                    GoalState.OVER -> c.expense to Ru.GOAL_OVER_TEXT
                }
                Column {
                    Text(Ru.GOAL_SPENT.replace("{0}", Money.format(p.spentMinor)).replace("{1}", Money.format(p.goal.limitMinor)))
                    Text(verdict, color = accent, fontWeight = FontWeight.SemiBold)
                }
            }
            Text(Ru.GOAL_WHAT, color = c.muted)
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Every chip replaces the form's key through goalForm's copy, so exactly one
                // target is selected at a time. The overall limit is one of those targets.
                SoftChip(onClick = { vm.goalForm { it.copy(key = SpendGoal.ALL) } },
                    label = { Text(Ru.GOAL_ALL_TITLE) }, selected = f.key == SpendGoal.ALL)
                // Transfers, cash and own transfers are not spending, so a limit on them makes no sense.
                Categories.of(Kind.EXPENSE).filter {
                    it.key !in hidden && it.key !in Categories.DISPUTED && it.key !in Categories.OWN_TRANSFERS
                }.forEach { cat ->
                    SoftChip(
                        onClick = { vm.goalForm { it.copy(key = cat.key) } },
                        label = { Text(cat.title) },
                        selected = f.key == cat.key,
                        leadingIcon = { Icon(CategoryIcons.of(cat.key), null, Modifier.size(18.dp), tint = categoryColor(cat.key)) },
                    )
                }
            }
            // The amount stays raw text in the form. The filter below keeps digits, commas, dots
            // and spaces, so typing "12a 5,0" leaves "12 5,0", capped at 16 characters. f.error,
            // when not empty, marks the field and shows below it.
            SoftField(
                value = f.amount,
                // Same filter as the entry sheet's amount; parsing is saveGoal's.
                onValueChange = { s -> vm.goalForm { it.copy(amount = s.filter { ch -> ch.isDigit() || ch in ",. " }.take(16)) } },
                modifier = Modifier.fillMaxWidth(),
                label = { Text(Ru.GOAL_LIMIT) },
                suffix = { Text(Money.symbol()) },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                singleLine = true,
                isError = f.error.isNotEmpty(),
                supportingText = if (f.error.isNotEmpty()) ({ Text(f.error) }) else null,
            )
            // Save and delete are function objects remembered only on vm. They take nothing from
            // f, so they can reach the form only through the view model.
            Button(remember(vm) { GoalSheetSaveGoal(vm) }, Modifier.fillMaxWidth().height(54.dp)) { Text(Ru.SAVE) }
            // Delete appears only when an existing limit is being edited.
            if (f.editing != null) {
                TextButton(remember(vm) { GoalSheetDeleteGoal(vm) }, Modifier.fillMaxWidth()) {
                    Text(Ru.DELETE, color = c.expense)
                }
            }
        }
    }
}

/** After a record moved category: move the other records of the same merchant along? */
@Composable
fun SimilarMoveDialog(s: SimilarMove, vm: MainViewModel) {
    // Dismissing the dialog does the same as the keep button: both call moveSimilar(false). The
    // text fills {0} with the note, {1} with the old category title, {2} with the number of
    // similar records and {3} with the new category title.
    AlertDialog(
        onDismissRequest = { vm.moveSimilar(false) },
        title = HomeShellSlots.similarTitle,
        text = {
            Text(Ru.SIMILAR_TEXT.replace("{0}", s.note).replace("{1}", Categories.byKey(s.from, s.kind).title)
                .replace("{2}", s.ids.size.toString()).replace("{3}", Categories.byKey(s.to, s.kind).title))
        },
        confirmButton = { TextButton({ vm.moveSimilar(true) }, content = HomeShellSlots.similarMoveButton) },
        dismissButton = { TextButton({ vm.moveSimilar(false) }, content = HomeShellSlots.similarKeepButton) },
    )
}
