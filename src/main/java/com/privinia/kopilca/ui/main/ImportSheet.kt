/*
 * The bank statement sheet, shown while MainUi.import is set: the loading line, the parser's error
 * with how to get a statement, or the preview — where the statement is from, what it holds, the
 * budget account to book it to, duplicates, the categories to leave out and the first records —
 * with the button that confirms it. Every choice goes to MainViewModel, which rebuilds the preview.
 */
package com.privinia.kopilca.ui.main

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.privinia.kopilca.data.model.Categories
import com.privinia.kopilca.data.model.Lang
import com.privinia.kopilca.data.model.Money
import com.privinia.kopilca.data.model.Position
import com.privinia.kopilca.ui.Ru
import com.privinia.kopilca.ui.theme.CategoryIcons
import com.privinia.kopilca.ui.theme.Glyph
import com.privinia.kopilca.ui.theme.KopilkaIcons
import com.privinia.kopilca.ui.theme.KopilkaTheme
import com.privinia.kopilca.ui.theme.SoftSwitch
import com.privinia.kopilca.ui.theme.SoftChip
import com.privinia.kopilca.ui.theme.categoryColor

/** Records the preview lists before "…and N more". */
private const val IMPORT_SAMPLE_SIZE = 5

/**
 * Dismissing the sheet by swipe or outside tap calls closeImport, the same call as the Cancel
 * button.
 */
@Composable
fun ImportSheet(p: ImportPreview, vm: MainViewModel) {
    val c = KopilkaTheme.colors
    // The existing budget accounts feed the position chips, and the new-account chip is hidden
    // when one of them already has the statement's name.
    val positions by vm.positions.collectAsStateWithLifecycle()
    // skipPartiallyExpanded makes the sheet open straight to full height, with no half-open stop.
    ModalBottomSheet(
        onDismissRequest = { vm.closeImport() },
        modifier = sheetTopGap,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        containerColor = c.bg,
    ) {
        // The list scrolls; the buttons stay pinned under it.
        Column(Modifier.fillMaxWidth().navigationBarsPadding()) {
            // weight(1f, fill = false) lets this column shrink to its content but never grow past
            // the space the button column leaves, so a long preview scrolls while the buttons stay
            // on screen.
            Column(
                Modifier.weight(1f, fill = false).fillMaxWidth().verticalScroll(rememberScrollState())
                    .padding(horizontal = 20.dp, vertical = 8.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                Text(Ru.IMPORT_TITLE, style = MaterialTheme.typography.titleLarge)
                // Order matters: loading wins over an error, and an error wins over the details,
                // so a preview with both flags set shows only the spinner.
                when {
                    p.loading -> Row(verticalAlignment = Alignment.CenterVertically) {
                        CircularProgressIndicator(Modifier.size(20.dp), color = c.income, strokeWidth = 2.dp)
                        Spacer(Modifier.width(12.dp))
                        Text(Ru.IMPORT_LOADING, color = c.muted)
                    }
                    p.error.isNotEmpty() -> {
                        Text(p.error, color = c.expense)
                        Text(Ru.IMPORT_HOWTO, color = c.muted, style = MaterialTheme.typography.bodySmall)
                    }
                    else -> ImportDetails(p, positions, vm)
                }
            }
            Column(Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 8.dp)) {
                // The confirm button is offered only for a finished preview without an error;
                // Cancel shows in every state.
                if (!p.loading && p.error.isEmpty()) {
                    // New records first; with none, what confirming still does: refine or place.
                    val fresh = p.entries.size - p.existing
                    // Trace: 12 entries with 4 already existing give fresh 8 and the add label
                    // with 8; with fresh 0 and fixable 3 it becomes the fix label with 3; with
                    // neither but a chosen position and 2 placeable records it is the place label
                    // with 2; otherwise the add label with 0.
                    val label = when {
                        fresh > 0 -> Ru.IMPORT_ADD.replace("{0}", fresh.toString())
                        p.fixable > 0 -> Ru.IMPORT_FIX.replace("{0}", p.fixable.toString())
                        p.position.isNotEmpty() && p.positionable.isNotEmpty() ->
                            Ru.IMPORT_PLACE_BUTTON.replace("{0}", p.positionable.size.toString())
                        else -> Ru.IMPORT_ADD.replace("{0}", "0")
                    }
                    // enabled is true exactly when one of the first three label branches applies,
                    // so the add-0 fallback is only ever seen on a disabled button. The action
                    // object is remembered per view model, so the button gets the same instance on
                    // each recomposition.
                    Button(remember(vm) { ConfirmImportAction(vm) }, Modifier.fillMaxWidth().height(52.dp),
                        enabled = fresh > 0 || p.fixable > 0 || (p.position.isNotEmpty() && p.positionable.isNotEmpty())) {
                        Text(label)
                    }
                }
                TextButton({ vm.closeImport() }, Modifier.fillMaxWidth()) { Text(Ru.CANCEL) }
            }
        }
    }
}

/** The preview's facts and choices. */
@Composable
private fun ImportDetails(p: ImportPreview, positions: List<Position>, vm: MainViewModel) {
    val c = KopilkaTheme.colors
    val small = MaterialTheme.typography.bodySmall
    // A source with an empty title gets no source line, and the new-account chip further down is
    // hidden for the same reason.
    if (p.source.title.isNotEmpty()) Text(Ru.IMPORT_SOURCE.replace("{0}", p.source.title), fontWeight = FontWeight.SemiBold)
    val from = p.from
    val to = p.to
    if (from != null && to != null) {
        // The found line needs both dates; with either one missing it is left out, while the
        // totals below always show.
        Text(Ru.IMPORT_FOUND.replace("{0}", p.entries.size.toString())
            .replace("{1}", Lang.dayMonth(from)).replace("{2}", Lang.dayMonth(to)))
    }
    Row {
        Text("${Ru.INCOME} ", color = c.muted)
        Text(Money.format(p.incomeMinor, true), color = c.income, fontWeight = FontWeight.SemiBold)
        Spacer(Modifier.width(16.dp))
        Text("${Ru.EXPENSE} ", color = c.muted)
        // expenseMinor is negated before it is formatted, unlike incomeMinor.
        Text(Money.format(-p.expenseMinor, true), color = c.expense, fontWeight = FontWeight.SemiBold)
    }
    // Counters appear only when they are not zero.
    listOf(
        Ru.IMPORT_EXISTING to p.existing,
        Ru.IMPORT_FIXABLE to p.fixable,
        Ru.IMPORT_SKIPPED to p.skipped,
        Ru.IMPORT_OTHER_CURRENCY to p.otherCurrency,
        Ru.IMPORT_HIDDEN to p.hiddenSkipped,
    ).filter { it.second > 0 }.forEach { (text, n) ->
        Text(text.replace("{0}", n.toString()), color = c.muted, style = small)
    }
    // The switch to add duplicates anyway appears only when the preview found some; with none,
    // addDuplicates is not shown at all.
    if (p.duplicates > 0) {
        Text(Ru.IMPORT_DUPLICATES.replace("{0}", p.duplicates.toString()), color = c.muted, style = small)
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(Ru.IMPORT_ADD_DUPLICATES, Modifier.weight(1f))
            SoftSwitch(p.addDuplicates) { vm.importAddDuplicates(it) }
        }
    }

    Text(Ru.IMPORT_POSITION, color = c.muted)
    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // An empty id stands for booking outside the budget, and this chip is selected whenever no
        // position is chosen.
        SoftChip(onClick = { vm.importPosition("") }, label = { Text(Ru.NOT_IN_BUDGET) }, selected = p.position.isEmpty())
        positions.forEach { pos ->
            SoftChip(onClick = { vm.importPosition(pos.id) }, label = { Text(pos.name) }, selected = p.position == pos.id)
        }
        // The statement's own account, as a new budget account named after it.
        if (p.source.title.isNotEmpty() && positions.none { it.name == p.source.title }) {
            // Shown only when the statement has a title and no existing position has exactly that
            // name, a case-sensitive match; tapping calls importNewPosition.
            SoftChip(onClick = remember(vm) { ImportNewPositionAction(vm) }, label = { Text(p.source.title) },
                leadingIcon = { Glyph(KopilkaIcons.add, 18, c.income) })
        }
    }
    if (positions.isEmpty()) Text(Ru.POSITION_NONE_YET, color = c.muted, style = small)
    // If the chosen id matches no loaded position, the name slot is filled with an empty string
    // rather than the line being hidden.
    if (p.position.isNotEmpty() && p.positionable.isNotEmpty()) {
        Text(Ru.IMPORT_PLACE.replace("{0}", p.positionable.size.toString())
            .replace("{1}", positions.firstOrNull { it.id == p.position }?.name.orEmpty()), color = c.muted, style = small)
    }

    Text(Ru.IMPORT_CATEGORIES, color = c.muted)
    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // Each category key comes with its record count; a chip is selected while its key is not
        // in excluded, and tapping calls importToggle, after which the view model rebuilds the
        // preview.
        p.categories.forEach { (key, n) ->
            // "other" stands for both kinds' Other here (ImportPreview.categories).
            val title = Categories.byKey(key).title
            SoftChip(
                onClick = { vm.importToggle(key) },
                label = { Text("$title · $n") },
                selected = key !in p.excluded,
                leadingIcon = { Icon(CategoryIcons.of(key), null, Modifier.size(18.dp), tint = categoryColor(key)) },
            )
        }
    }
    // The remembered count takes precedence; the hint about remembering exclusions shows only when
    // nothing is remembered and at least one category is excluded.
    if (p.remembered > 0) Text(Ru.IMPORT_REMEMBERED.replace("{0}", p.remembered.toString()), color = c.muted, style = small)
    else if (p.excluded.isNotEmpty()) Text(Ru.IMPORT_REMEMBER_HINT, color = c.muted, style = small)

    if (p.entries.isNotEmpty()) {
        Text(Ru.IMPORT_SAMPLE, color = c.muted)
        Column(Modifier.fillMaxWidth().clip(MaterialTheme.shapes.medium).background(c.card)) {
            // Trace: 8 entries show the first 5 here, with dividers under the first four, and the
            // line below reports 3 more; the rows get a no-op click, so they can't be opened from
            // the preview.
            val sample = p.entries.take(IMPORT_SAMPLE_SIZE)
            sample.forEachIndexed { i, e -> EntryRow(e, null, showDivider = i < sample.lastIndex, onClick = {}) }
        }
        // With exactly 5 entries all of them show and there is no more line.
        if (p.entries.size > IMPORT_SAMPLE_SIZE) {
            Text(Ru.IMPORT_MORE.replace("{0}", (p.entries.size - IMPORT_SAMPLE_SIZE).toString()), color = c.muted, style = small)
        }
    }
}
