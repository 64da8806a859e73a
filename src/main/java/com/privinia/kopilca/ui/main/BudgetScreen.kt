/*
 * Renders the budget screen from the view model's entries and positions, which BudgetModel.build
 * turns into chart points and per-account groups for the chosen period. A selected chart point
 * decides the slice shown. The last point reuses the prebuilt groups, while an earlier point
 * recomputes the groups as of that point's end date, and the headline total is the sum of those
 * groups. Period and chart-type changes are not stored here; they go back to the caller through
 * onChart as a copied ChartStyle. Tapping the add button or a position fills `editing`, which
 * shows PositionSheet, and its save and delete calls go straight to the view model.
 */
package com.privinia.kopilca.ui.main

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.privinia.kopilca.R
import com.privinia.kopilca.data.model.Accounts
import com.privinia.kopilca.data.model.Lang
import com.privinia.kopilca.data.model.Money
import com.privinia.kopilca.data.model.Position
import com.privinia.kopilca.ui.Ru
import com.privinia.kopilca.ui.theme.Glyph
import com.privinia.kopilca.ui.theme.KopilkaIcons
import com.privinia.kopilca.ui.theme.KopilkaTheme
import com.privinia.kopilca.ui.theme.Segmented
import com.privinia.kopilca.ui.theme.accountDots
import com.privinia.kopilca.ui.theme.animatedMinor
import com.privinia.kopilca.ui.theme.screenGlow
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * «Бюджет»: итог по позициям, изменение за выбранную точку графика, выбор периода
 * и вида графика, разворот по счетам и лист позиции.
 */
@Composable
fun BudgetScreen(
    vm: MainViewModel,
    chart: ChartStyle,
    onChart: (ChartStyle) -> Unit,
    bottomInset: Dp,
    addPosition: Int = 0,
) {
    val k = KopilkaTheme.colors
    val entries by vm.entries.collectAsStateWithLifecycle()
    val positions by vm.positions.collectAsStateWithLifecycle()
    // Keyed on entries, positions and period, so the model is rebuilt only when one of them
    // changes and not on every recomposition, for example when a different point is selected.
    val view = remember(entries, positions, chart.period) {
        BudgetModel.build(entries, positions, chart.period)
    }
    // Null means no sheet is open; a Position with an empty name stands for adding a new one, and
    // the sheet block at the bottom relies on that.
    var editing by remember { mutableStateOf<Position?>(null) }
    // Внешний запрос добавления открывает пустой лист позиции.
    LaunchedEffect(addPosition) {
        // The effect reruns only when addPosition changes, so each new positive value opens one
        // empty sheet; zero, the default, opens nothing, and passing the same value again does not
        // reopen the sheet.
        if (addPosition > 0) editing = Position(name = "")
    }
    // Курсор точки: по умолчанию — последняя; сбрасывается при смене периода и числа точек.
    var selected by remember(chart.period, view.points.size) { mutableIntStateOf(view.points.lastIndex) }
    // getOrNull turns the -1 index of an empty chart into null instead of throwing.
    val chosen = view.points.getOrNull(selected)
    // Текущая точка → срез из view; прошлая → группы на дату конца точки.
    val isCurrent = chosen == null || selected == view.points.lastIndex
    // chosen?.end is a key so that moving between past points recomputes the groups; on the
    // current point the cached view.groups is returned without recomputation.
    val groups = remember(entries, positions, chosen?.end, isCurrent) {
        if (isCurrent) view.groups
        else BudgetModel.groups(entries, positions, chosen!!.end)
    }
    // Итог — сумма групп.
    val total = groups.sumOf { it.totalMinor }
    // Empty on the current point; otherwise, for example, " as of " plus the date is appended to
    // both section headings.
    val atSuffix = if (isCurrent) "" else " " + atText(chosen!!, chart.period)

    Column(
        Modifier
            .fillMaxSize()
            .screenGlow(k.bg, k.isDark)
            .statusBarsPadding()
            .verticalScroll(rememberScrollState())
            // Нижний отступ учитывает bottomInset.
            .padding(SCREEN_SIDE, 8.dp, SCREEN_SIDE, bottomInset + BLOCK_GAP),
        verticalArrangement = Arrangement.spacedBy(BLOCK_GAP),
    ) {
        /* Шапка: логотип и имя приложения. */
        Row(
            Modifier
                .fillMaxWidth()
                .padding(top = 8.dp, bottom = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Image(
                painter = painterResource(R.drawable.ic_logo),
                contentDescription = null,
                modifier = Modifier.size(30.dp),
            )
            Spacer(Modifier.width(12.dp))
            Text(Ru.APP, style = MaterialTheme.typography.headlineSmall)
        }

        Column(
            Modifier
                .fillMaxWidth()
                .clip(MaterialTheme.shapes.large)
                .background(k.card)
                .padding(20.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    // Заголовок итога; на прошлой точке — кнопка возврата к текущей.
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // The weight lets the title take the remaining width, which pushes the
                        // return button to the row's end.
                        Text(Ru.BUDGET_TOTAL + atSuffix, color = k.muted,
                            style = MaterialTheme.typography.titleMedium, modifier = Modifier.weight(1f))
                        if (!isCurrent) {
                            Text(
                                Ru.NOW,
                                color = k.income, style = MaterialTheme.typography.labelLarge,
                                modifier = Modifier
                                    .clip(CircleShape)
                                    .clickable { selected = view.points.lastIndex }
                                    .padding(horizontal = 12.dp, vertical = 12.dp),
                            )
                        }
                    }
                    // Итоговая сумма с анимацией.
                    Text(
                        Money.short(animatedMinor(total)),
                        style = MaterialTheme.typography.displaySmall,
                        color = if (total < 0) k.expense else MaterialTheme.colorScheme.onSurface,
                        maxLines = 1,
                    )
                }
                FilledIconButton(
                    onClick = { editing = Position(name = "") },
                    modifier = Modifier.size(48.dp),
                ) {
                    Icon(KopilkaIcons.add, contentDescription = null)
                }
            }

            /* Изменение за точку: на текущей — за текущий период, на прошлой — за период точки. */
            if (chosen != null) {
                // Zero counts as up, but the colour and the glyph check below test for zero first,
                // so a zero change is muted and has no arrow.
                val up = chosen.changeMinor >= 0
                val label = if (isCurrent) periodNow(chart.period) else forText(chosen, chart.period)
                val gainColor = when {
                    chosen.changeMinor == 0L -> k.muted
                    up -> k.income
                    else -> k.expense
                }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    if (chosen.changeMinor != 0L) {
                        Glyph(
                            if (up) KopilkaIcons.dropUp
                            else KopilkaIcons.dropDown,
                            22,
                            gainColor,
                        )
                    }
                    // The full formatted amount is the default, and it is replaced only for large
                    // changes.
                    var amount = Money.format(chosen.changeMinor, true)
                    // Крупное изменение — коротко.
                    if (Math.abs(chosen.changeMinor) >= 100_000_000L) {
                        amount = (if (chosen.changeMinor > 0) "+" else "") + Money.short(chosen.changeMinor)
                    }
                    Text("$amount $label", color = gainColor, style = MaterialTheme.typography.bodyLarge)
                }
            }

            Spacer(Modifier.height(16.dp))
            // Without entries, a placeholder of the same 180dp height replaces the chart, so the
            // controls below stay in the same place.
            if (view.hasEntries) {
                BudgetChart(
                    points = view.points,
                    bars = chart.bars,
                    selected = selected,
                    onSelect = { selected = it },
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(180.dp),
                )
            } else {
                Box(
                    Modifier
                        .fillMaxWidth()
                        .height(180.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        Ru.BUDGET_EMPTY,
                        color = k.muted,
                        textAlign = TextAlign.Center,
                        modifier = Modifier.padding(horizontal = 16.dp),
                    )
                }
            }
            Spacer(Modifier.height(12.dp))

            /* Выбор периода графика и переключатель вида. */
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Each option is paired with its label. The label lambda finds it with first,
                // which would throw NoSuchElementException if an option had no pair in this list.
                val periods = listOf(
                    ChartPeriod.DAY to Ru.BY_DAYS,
                    ChartPeriod.MONTH to Ru.BY_MONTHS,
                    ChartPeriod.YEAR to Ru.BY_YEARS,
                )
                Segmented(
                    options = periods.map { it.first },
                    selected = chart.period,
                    onSelect = { onChart(chart.copy(period = it)) },
                    label = { p ->
                        Text(
                            periods.first { it.first == p }.second,
                            maxLines = 1,
                        )
                    },
                    modifier = Modifier.weight(1f),
                    height = 40.dp,
                )
                Spacer(Modifier.width(4.dp))
                // Иконка показывает другой режим: тап переключит вид графика.
                IconButton(
                    onClick = { onChart(chart.copy(bars = !chart.bars)) },
                    Modifier
                        .size(48.dp)
                        .padding(4.dp)
                        .background(k.bg.copy(alpha = 0.7f), CircleShape),
                ) {
                    // The icon and description show the mode a tap will switch to, not the current
                    // one.
                    Icon(
                        if (chart.bars) KopilkaIcons.lineChart else KopilkaIcons.barChart,
                        contentDescription = if (chart.bars) Ru.CHART_LINE else Ru.CHART_BARS,
                    )
                }
            }
        }

        /* Разворот по счетам; на прошлой точке заголовок с датой. */
        Text(
            Ru.WHERE_MONEY + atSuffix,
            style = MaterialTheme.typography.titleMedium,
            modifier = Modifier.padding(start = 4.dp, top = 12.dp, bottom = 2.dp),
        )
        // With no groups, the placeholder card is shown and the forEach below draws nothing.
        if (groups.isEmpty()) {
            Text(
                Ru.POSITIONS_EMPTY,
                color = k.muted,
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(MaterialTheme.shapes.large)
                    .background(k.card)
                    .padding(20.dp),
            )
        }
        // Each card reports a tapped position through onOpen, which stores it in `editing` and so
        // opens the sheet.
        groups.forEach { g ->
            GroupCard(group = g, onOpen = { editing = it })
        }
    }

    // Лист позиции: пустое имя — добавление новой.
    editing?.let { pos ->
        val p = if (pos.name.isNotEmpty()) pos else null
        // The amount always comes from view.groups, the current slice, even while a past point is
        // selected. A position matched by id in no group gets 0.
        val curMinor = view.groups.flatMap { it.items }.firstOrNull { it.first.id == pos.id }?.second ?: 0L
        PositionSheet(
            editing = p,
            balanceMinor = curMinor,
            onSave = { np, amt -> vm.savePosition(np, amt) },
            onDelete = { vm.deletePosition(it) },
            onClose = { editing = null },
        )
    }
}

/** Карточка счёта: точка цвета счёта, имя, сумма и позиции счёта. */
@Composable
private fun GroupCard(group: BudgetGroup, onOpen: (Position) -> Unit) {
    val k = KopilkaTheme.colors
    // indexOf gives -1 for an account not in Accounts.ALL, which is coerced to 0, and the modulo
    // wraps when there are more accounts than colours. For example, index 7 with 5 dots uses dot
    // 2.
    val accent = accountDots[Accounts.ALL.indexOf(group.account).coerceAtLeast(0) % accountDots.size]
    Column(
        Modifier
            .fillMaxWidth()
            .clip(MaterialTheme.shapes.large)
            .background(k.card)
            .padding(vertical = 8.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 12.dp), verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.size(10.dp).background(accent, CircleShape))
            Spacer(Modifier.width(12.dp))
            Text(
                group.account.title,
                style = MaterialTheme.typography.titleMedium,
                modifier = Modifier.weight(1f),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Spacer(Modifier.width(8.dp))
            Amount(group.totalMinor, MaterialTheme.typography.titleMedium)
        }
        // Items are pairs of a position and its amount in minor units, and the whole row is the
        // tap target for opening that position.
        group.items.forEach { (pos, v) ->
            Row(
                Modifier
                    .fillMaxWidth()
                    .clickable { onOpen(pos) }
                    .padding(start = 44.dp, end = 16.dp, top = 12.dp, bottom = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    pos.name, style = MaterialTheme.typography.bodyLarge, color = k.muted,
                    modifier = Modifier.weight(1f),
                    maxLines = 1, overflow = TextOverflow.Ellipsis,
                )
                Spacer(Modifier.width(8.dp))
                Amount(v, MaterialTheme.typography.bodyLarge)
                Spacer(Modifier.width(8.dp))
                Glyph(KopilkaIcons.chevronRight, 18, k.muted.copy(alpha = 0.6f))
            }
        }
    }
}

/** Сумма в группе/позиции: отрицательная — цветом расхода, ноль — muted, иначе обычная. */
@Composable
private fun Amount(minor: Long, style: TextStyle) {
    val k = KopilkaTheme.colors
    // The colour is chosen in order: negative uses the expense colour, exactly zero is muted, and
    // anything else uses onSurface.
    Text(
        Money.short(minor),
        style = style, maxLines = 1,
        color = when {
            minor < 0 -> k.expense
            minor == 0L -> k.muted
            else -> MaterialTheme.colorScheme.onSurface
        },
    )
}

// Локаль дат — текущий язык приложения.
private val locale: Locale get() = Lang.locale

/** Срез прошлой точки (заголовок разворота): «на …». */
private fun atText(p: ChartPoint, period: ChartPeriod): String = when (period) {
    // The year is left out when the point ends in the current calendar year, for example "as of 3
    // May" versus the full date for an earlier year.
    ChartPeriod.DAY -> Lang.t("на ", "as of ") +
        (if (p.end.year == LocalDate.now().year) Lang.dayMonth(p.end) else Lang.dayMonthYear(p.end))
    ChartPeriod.MONTH -> Lang.t("на конец ", "end of ") +
        p.end.format(DateTimeFormatter.ofPattern(Lang.t("MMMM yyyy", "LLLL yyyy"), locale))
    ChartPeriod.YEAR -> Lang.t("на конец ${p.end.year} года", "end of ${p.end.year}")
}

/** Подпись изменения прошлой точки: «за …». */
private fun forText(p: ChartPoint, period: ChartPeriod): String = when (period) {
    ChartPeriod.DAY -> Lang.t("за ", "for ") +
        (if (p.end.year == LocalDate.now().year) Lang.dayMonth(p.end) else Lang.dayMonthYear(p.end))
    // Unlike atText, this uses the standalone LLLL month form in both languages.
    ChartPeriod.MONTH -> Lang.t("за ", "for ") + p.end.format(DateTimeFormatter.ofPattern("LLLL yyyy", locale))
    ChartPeriod.YEAR -> Lang.t("за ${p.end.year} год", "for ${p.end.year}")
}

/** Подпись дельты для ТЕКУЩЕЙ точки. */
private fun periodNow(p: ChartPeriod): String = when (p) {
    // On the current point the label names the running period instead of a date.
    ChartPeriod.DAY -> Ru.FOR_TODAY
    ChartPeriod.MONTH -> Ru.FOR_MONTH
    ChartPeriod.YEAR -> Ru.FOR_YEAR
}
