/*
 * The Activity tab: one month of income and expenses. A month switcher, or a sideways swipe
 * anywhere on the screen, pages the months. Below it come the totals (income and expense bars that
 * flip to the expense donut on a tap), the monthly limits, the transfers-and-cash question, the
 * bank-notification suggestions, the categories of each kind, the records by day and the
 * clear-month button. Everything is read from the view model's flows and every action goes back to
 * it; the category, limit, import and entry sheets are opened through MainUi and composed by
 * HomeShell.
 */
package com.privinia.kopilca.ui.main

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.privinia.kopilca.data.model.Categories
import com.privinia.kopilca.data.model.Kind
import com.privinia.kopilca.data.model.Lang
import com.privinia.kopilca.data.model.Money
import com.privinia.kopilca.ui.Ru
import com.privinia.kopilca.ui.theme.CategoryBadge
import com.privinia.kopilca.ui.theme.Glyph
import com.privinia.kopilca.ui.theme.KopilkaIcons
import com.privinia.kopilca.ui.theme.KopilkaTheme
import com.privinia.kopilca.ui.theme.SoftButton
import com.privinia.kopilca.ui.theme.SoftChip
import com.privinia.kopilca.ui.theme.screenGlow
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.launch

/** How many categories of a kind show before the "show all" button. */
private const val TOP_CATEGORIES = 5

/** «Операции»: the month's totals, limits, categories and records; [onStatement] opens the document picker. */
@Composable
fun FlowScreen(vm: MainViewModel, bottomInset: Dp, onStatement: () -> Unit) {
    val c = KopilkaTheme.colors
    // Values, not delegates: the lazy lists call their key and item lambdas later, and those must
    // see the same lists as the item counts they were given, not newer ones.
    val v = vm.view.collectAsStateWithLifecycle().value
    val goals = vm.goalProgress.collectAsStateWithLifecycle().value
    val goalsShown by vm.goalsShown.collectAsStateWithLifecycle()
    val asked by vm.disputedAsked.collectAsStateWithLifecycle()
    val suggestions by vm.suggestions.collectAsStateWithLifecycle()
    val positions by vm.positions.collectAsStateWithLifecycle()
    val names = remember(positions) { positions.associate { it.id to it.name } }
    // One drag total for the whole screen; the handler resets it at each gesture's start and end.
    val dragX = remember { mutableStateOf(0f) }
    val swipe = remember(vm) { HorizontalDragHandler(dragX, vm) }
    var suggestionsOpen by remember { mutableStateOf(false) }
    var clearing by remember { mutableStateOf(false) }
    // LLLL is the standalone month name, the nominative a title needs in Russian.
    val monthTitle = v.month.format(DateTimeFormatter.ofPattern("LLLL yyyy", Lang.locale))

    LazyColumn(
        Modifier.fillMaxSize().screenGlow(c.bg, c.isDark).statusBarsPadding().pointerInput(vm, swipe),
        contentPadding = PaddingValues(SCREEN_SIDE, 8.dp, SCREEN_SIDE, bottomInset + BLOCK_GAP),
        verticalArrangement = Arrangement.spacedBy(BLOCK_GAP),
    ) {
        item {
            Text(Ru.FLOW_TITLE.uppercase(Lang.locale), Modifier.padding(horizontal = 8.dp),
                style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.ExtraBold)
        }
        item {
            MonthSwitcher(monthTitle, remember(vm) { PrevMonthAction(vm) }, remember(vm) { NextMonthAction(vm) })
        }
        item { Totals(v) }
        if (v.days.isEmpty()) item {
            Column(Modifier.fillMaxWidth().padding(horizontal = 8.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(Ru.EMPTY_TITLE, style = MaterialTheme.typography.titleMedium)
                Text(Ru.EMPTY_TEXT, color = c.muted)
                SoftButton(onStatement, Modifier.fillMaxWidth(), content = HomeShellSlots.importButton)
            }
        }
        if (goalsShown) item {
            Text(Ru.GOALS, Modifier.padding(horizontal = 8.dp), style = MaterialTheme.typography.titleMedium)
            Spacer(Modifier.height(8.dp))
            val tile = remember(goals, vm) { GoalItemContent(goals, vm) }
            val keyAt = ItemKeyAt({ it.goal.key }, goals)
            LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                // The lazy key must not be null; a goal's key never is, the index is only the type's fallback.
                items(goals.size, { keyAt(it) ?: it }, ItemContentTypeAt(NoContentType, goals)) { tile(this, it) }
                item {
                    SoftChip(onClick = vm::newGoal, label = { Text(Ru.GOAL_ADD) },
                        leadingIcon = { Glyph(KopilkaIcons.add, 18, c.income) })
                }
            }
        }
        // Asked once: either answer sets disputedAsked, and excluded keys leave the totals anyway.
        val disputed = disputedInMonth(v).sortedWith(DisputedOrderComparator())
        if (!asked && disputed.isNotEmpty()) item {
            DisputedCard(disputed, onUncount = { vm.setCounted(disputed.map { it.first }, false) },
                onKeep = remember(vm) { KeepDisputedAction(vm) })
        }
        if (suggestions.isNotEmpty()) item { SuggestionsCard(suggestions.size) { suggestionsOpen = true } }
        if (v.days.isNotEmpty()) {
            item { CategoryList(vm, v.topExpenses, v.expenseMinor, income = false) }
            item { CategoryList(vm, v.topIncomes, v.incomeMinor, income = true) }
            item { Text(Ru.HISTORY, Modifier.padding(horizontal = 8.dp), style = MaterialTheme.typography.titleMedium) }
        }
        items(v.days.size, key = { v.days[it].date.toString() }) { i ->
            val day = v.days[i]
            Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                Text(Lang.dayTitle(day.date), Modifier.weight(1f), color = c.muted)
                Text(Money.format(day.totalMinor, true), color = if (day.totalMinor > 0) c.income else c.muted)
            }
            Spacer(Modifier.height(4.dp))
            Column(Modifier.fillMaxWidth().clip(MaterialTheme.shapes.large).background(c.card)) {
                day.entries.forEachIndexed { n, e ->
                    EntryRow(e, names[e.position], showDivider = n < day.entries.lastIndex,
                        onClick = remember(vm, e) { EditEntryAction(vm, e) })
                }
            }
        }
        if (v.days.isNotEmpty()) item {
            TextButton({ clearing = true }, Modifier.fillMaxWidth()) { Text(Ru.CLEAR_MONTH, color = c.expense) }
        }
    }

    if (suggestionsOpen) SuggestionsSheet(vm) { suggestionsOpen = false }
    if (clearing) {
        AlertDialog(
            onDismissRequest = { clearing = false },
            title = { Text(Ru.CLEAR_MONTH_TITLE.replace("{0}", monthTitle)) },
            text = { Text(Ru.CLEAR_MONTH_TEXT.replace("{0}", v.days.sumOf { it.entries.size }.toString())) },
            confirmButton = {
                TextButton({ vm.clearMonth(); clearing = false }) { Text(Ru.CLEAR_YES, color = c.expense) }
            },
            dismissButton = { TextButton({ clearing = false }) { Text(Ru.CANCEL) } },
        )
    }
}

/**
 * Income against expenses as two bars, or the empty face when the month counts nothing. A tap
 * flips the card to the expense donut and back; the pager itself doesn't scroll, so a sideways
 * swipe still pages the months.
 */
@Composable
private fun Totals(v: MonthView) {
    val c = KopilkaTheme.colors
    val card = Modifier.fillMaxWidth().clip(MaterialTheme.shapes.large).background(c.card)
    if (v.incomeMinor == 0L && v.expenseMinor == 0L) {
        Box(card.padding(vertical = 16.dp), contentAlignment = Alignment.Center) { EmptyFace() }
        return
    }
    val pager = rememberPagerState { 2 }
    val scope = rememberCoroutineScope()
    val top = maxOf(v.incomeMinor, v.expenseMinor).toFloat()
    val income = v.incomeMinor / top
    val expense = v.expenseMinor / top
    Column(card.clickable { scope.launch { animateToOtherPage(pager) } }.padding(16.dp)) {
        HorizontalPager(pager, Modifier.fillMaxWidth().height(220.dp), userScrollEnabled = false) { page ->
            if (page == 0) Row(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                RatioBar(Ru.INCOME, v.incomeMinor, income, expense, lookRight = true, c.income,
                    visible = pager.currentPage == 0, Modifier.weight(1f))
                RatioBar(Ru.EXPENSE, v.expenseMinor, expense, income, lookRight = false, c.expense,
                    visible = pager.currentPage == 0, Modifier.weight(1f))
            } else Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                ExpenseDonut(v, visible = pager.currentPage == 1)
            }
        }
        Spacer(Modifier.height(12.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(when {
                v.balanceMinor > 0 -> Ru.MORE_INCOME
                v.balanceMinor < 0 -> Ru.MORE_EXPENSE
                else -> Ru.BALANCE_EVEN
            }, Modifier.weight(1f), color = c.muted, style = MaterialTheme.typography.bodyMedium)
            if (v.balanceMinor != 0L) Text(Money.format(v.balanceMinor, true), fontWeight = FontWeight.SemiBold,
                color = if (v.balanceMinor > 0) c.income else c.expense)
        }
    }
}

/** One kind's categories, largest first, each opening its category sheet; the top few until "show all". */
@Composable
private fun CategoryList(vm: MainViewModel, top: List<Pair<String, Long>>, totalMinor: Long, income: Boolean) {
    val c = KopilkaTheme.colors
    val kind = if (income) Kind.INCOME else Kind.EXPENSE
    var all by rememberSaveable { mutableStateOf(false) }
    Text(if (income) Ru.INCOME_CATEGORIES else Ru.EXPENSE_CATEGORIES, Modifier.padding(horizontal = 8.dp),
        style = MaterialTheme.typography.titleMedium)
    Spacer(Modifier.height(8.dp))
    if (top.isEmpty()) {
        Text(if (income) Ru.NO_INCOMES else Ru.NO_EXPENSES, Modifier.padding(horizontal = 8.dp), color = c.muted)
        return
    }
    Column(Modifier.fillMaxWidth().clip(MaterialTheme.shapes.large).background(c.card)) {
        (if (all) top else top.take(TOP_CATEGORIES)).forEach { (key, minor) ->
            Row(Modifier.fillMaxWidth().clickable { vm.openCategory(key, income) }.padding(horizontal = 16.dp, vertical = 12.dp),
                verticalAlignment = Alignment.CenterVertically) {
                CategoryBadge(key)
                Spacer(Modifier.width(12.dp))
                Text(Categories.byKey(key, kind).title, Modifier.weight(1f), maxLines = 1, overflow = TextOverflow.Ellipsis)
                Text(percentText(minor, totalMinor), color = c.muted, style = MaterialTheme.typography.bodySmall)
                Spacer(Modifier.width(12.dp))
                Text(Money.format(minor), fontWeight = FontWeight.SemiBold)
            }
        }
        if (!all && top.size > TOP_CATEGORIES) {
            TextButton({ all = true }, Modifier.fillMaxWidth()) { Text(Ru.SHOW_ALL.replace("{0}", top.size.toString())) }
        }
    }
}
