/*
 * Shows one month of entries from the view model: the month title, a Monday-first grid of days,
 * the month balance and the entries of one chosen day. Day groups from the view state go into a
 * date-keyed map, which both the grid cells and the day section read. The chosen day lives only in
 * this screen as a saved string, and it falls back to another day when it is outside the displayed
 * month. Month changes, new entries and edits are not handled here; taps, swipes and buttons pass
 * them to the view model, and the screen redraws from the flows it collects.
 */
package com.privinia.kopilca.ui.main

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.privinia.kopilca.data.model.Kind
import com.privinia.kopilca.data.model.Lang
import com.privinia.kopilca.data.model.Money
import com.privinia.kopilca.ui.Ru
import com.privinia.kopilca.ui.theme.Glyph
import com.privinia.kopilca.ui.theme.KopilkaIcons
import com.privinia.kopilca.ui.theme.KopilkaTheme
import com.privinia.kopilca.ui.theme.SoftButton
import com.privinia.kopilca.ui.theme.screenGlow
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.YearMonth
import java.time.format.DateTimeFormatter
import java.time.format.TextStyle
import java.util.Locale

/**
 * Reads Lang.locale on every call instead of caching it, so month and weekday names follow
 * whatever locale Lang holds at recomposition.
 */
private fun locale(): Locale = Lang.locale

// Экран «Календарь»: переключатель месяца, сетка дней (горизонтальный свайп листает месяцы),
// итог месяца и записи выбранного дня. Долгое нажатие на день или кнопка «добавить»
// создают новый расход на этот день.
@Composable
fun CalendarScreen(vm: MainViewModel, bottomInset: Dp) {
    val monthState by vm.view.collectAsStateWithLifecycle()
    vm.ui.collectAsStateWithLifecycle()
    val positions by vm.positions.collectAsStateWithLifecycle()
    // Maps position ids to names, rebuilt only when the positions list changes; an entry whose
    // position id is not in the list gets a null name in EntryRow.
    val positionById = remember(positions) { positions.associate { it.id to it.name } }
    val kt = KopilkaTheme.colors

    // One group per date for lookup by the grid and the day section; if two groups had the same
    // date, associateBy keeps the later one.
    val byDate = remember(monthState) { monthState.days.associateBy { it.date } }
    val today = LocalDate.now()
    // The selection is kept as an ISO string (yyyy-MM-dd), a type rememberSaveable can store, and
    // LocalDate.parse turns it back into a date.
    var selected by rememberSaveable { mutableStateOf(today.toString()) }
    // Fallback chain: use the saved date if it is in the displayed month, else the latest day that
    // has entries, else the 1st. For example, with the 15th saved and the next month shown with
    // entries on the 3rd and 10th, the 10th is used, or the 1st if there are no entries. The chain
    // never writes to selected, so going back to the first month shows the 15th again.
    val selectedDate = LocalDate.parse(selected).takeIf { YearMonth.from(it) == monthState.month }
        ?: monthState.days.maxByOrNull { it.date }?.date ?: monthState.month.atDay(1)

    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .screenGlow(kt.bg, kt.isDark)
            .statusBarsPadding(),
        contentPadding = PaddingValues(
            start = SCREEN_SIDE, top = 8.dp, end = SCREEN_SIDE,
            bottom = bottomInset + BLOCK_GAP,
        ),
        verticalArrangement = Arrangement.spacedBy(BLOCK_GAP),
    ) {
        item {
            Text(
                Ru.CALENDAR.uppercase(locale()),
                style = MaterialTheme.typography.titleLarge,
                fontWeight = FontWeight.ExtraBold,
                modifier = Modifier.padding(horizontal = 8.dp),
            )
        }

        // Переключатель месяцев
        item {
            // The pattern LLLL asks for the standalone month name, which in languages such as
            // Russian is the nominative form a title needs, unlike MMMM.
            MonthSwitcher(
                title = monthState.month.format(
                    DateTimeFormatter.ofPattern("LLLL yyyy", locale()),
                ),
                onPrev = remember(vm) { CalendarPrevMonth(vm) },
                onNext = remember(vm) { CalendarNextMonth(vm) },
            )
        }

        // Сетка месяца (Пн–Вс); горизонтальный свайп листает месяцы.
        item {
            // Holds the signed horizontal drag in pixels for one gesture: positive is rightward.
            // It is reset in onDragStart so each swipe is judged alone.
            var dragTotal by remember { mutableStateOf(0f) }
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(MaterialTheme.shapes.large)
                    .background(kt.card)
                    .pointerInput(Unit) {
                        detectHorizontalDragGestures(
                            onDragStart = { dragTotal = 0f },
                            onDragEnd = {
                                when {
                                    // The 60-pixel threshold ignores small drags. For example, a
                                    // total of +75 (swipe right) goes back a month, −75 goes
                                    // forward, and +40 does nothing.
                                    dragTotal > 60f -> vm.prevMonth()
                                    dragTotal < -60f -> vm.nextMonth()
                                }
                            },
                            onHorizontalDrag = { _, d -> dragTotal += d },
                        )
                    }
                    .padding(8.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top,
                ) {
                    // DayOfWeek.entries runs Monday to Sunday, matching the Monday-first order of
                    // the cells below. The first letter is capitalised because some locales give
                    // lowercase short names.
                    DayOfWeek.entries.forEach { dow ->
                        Text(
                            dow.getDisplayName(
                                TextStyle.SHORT,
                                locale(),
                            ).replaceFirstChar { it.titlecase(locale()) },
                            style = MaterialTheme.typography.labelMedium,
                            color = kt.muted,
                            textAlign = TextAlign.Center,
                            modifier = Modifier.weight(1f),
                        )
                    }
                }
                // Splits the cell list into rows of 7 so each weekday stays under its header. Null
                // cells are padding and render as empty weighted boxes that keep the columns
                // aligned.
                CalendarModel.cells(monthState.month).chunked(7).forEach { week ->
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(4.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        week.forEach { date ->
                            Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                                if (date != null) {
                                    // A single tap only moves the selection. A long press also
                                    // opens a new expense pre-dated to that cell, so the day
                                    // section already shows the day being added to.
                                    DayCell(
                                        date = date,
                                        group = byDate[date],
                                        isSelected = date == selectedDate,
                                        isToday = date == today,
                                        onLongClick = {
                                            selected = date.toString()
                                            vm.newEntry(Kind.EXPENSE, date)
                                        },
                                        onClick = {
                                            selected = date.toString()
                                        },
                                    )
                                }
                            }
                        }
                    }
                }
            }
        }

        item {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(MaterialTheme.shapes.large)
                    .background(kt.card)
                    .padding(horizontal = 20.dp, vertical = 16.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The month result uses the view state's balance in minor units, coloured by sign
                // through amountColor.
                Text(Ru.MONTH_RESULT, fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
                Text(
                    Money.format(monthState.balanceMinor, true),
                    fontWeight = FontWeight.SemiBold,
                    color = amountColor(monthState.balanceMinor),
                )
            }
        }

        // Выбранный день: заголовок, записи и кнопка добавления.
        val day = selectedDate
        if (day != null) {
            // A null group means the day has no entries; the header then shows no total and the
            // list shows the empty message.
            val group = byDate[day]
            item {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(start = 8.dp, top = 4.dp, end = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        Lang.dayTitle(day),
                        style = MaterialTheme.typography.titleMedium,
                        modifier = Modifier.weight(1f),
                    )
                    if (group != null) {
                        Text(
                            Money.format(group.totalMinor, true),
                            fontWeight = FontWeight.SemiBold,
                            color = amountColor(group.totalMinor),
                        )
                    }
                }
            }
            item {
                if (group == null) {
                    Text(
                        Ru.CALENDAR_NO_ENTRIES,
                        color = kt.muted,
                        modifier = Modifier.padding(start = 8.dp),
                    )
                } else {
                    // Each entry row opens that entry for editing through vm.edit.
                    Card(
                        shape = MaterialTheme.shapes.medium,
                        colors = CardDefaults.cardColors(containerColor = kt.card),
                    ) {
                        Column {
                            group.entries.forEach { entry ->
                                EntryRow(entry, positionById[entry.position]) { vm.edit(entry) }
                            }
                        }
                    }
                }
            }
            // новый расход сразу на выбранную дату
            item {
                // Unlike a long press, this button does not change the selection, because day is
                // already the selected date.
                SoftButton(
                    onClick = { vm.newEntry(Kind.EXPENSE, day) },
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    Glyph(KopilkaIcons.add, 18)
                    Spacer(Modifier.padding(start = 8.dp))
                    // Fills the {0} placeholder of the label template with the day-and-month text
                    // from Lang.
                    Text(Ru.CALENDAR_ADD.replace("{0}", Lang.dayMonth(day)))
                }
            }
        }
    }
}

/**
 * Chooses a colour by the sign of an amount in minor units: income colour above zero, expense
 * colour below zero, muted colour for exactly zero.
 */
@Composable
private fun amountColor(minor: Long): Color = when {
    minor > 0 -> KopilkaTheme.colors.income
    minor < 0 -> KopilkaTheme.colors.expense
    else -> KopilkaTheme.colors.muted
}

/**
 * Draws one grid cell with the day number and, if the day has entries, a one-line compact total.
 * Its background, border and text weight come from the flags it is given.
 */
@Composable
private fun DayCell(
    date: LocalDate,
    group: DayGroup?,
    isSelected: Boolean,
    isToday: Boolean,
    onLongClick: () -> Unit,
    onClick: () -> Unit,
) {
    val kt = KopilkaTheme.colors
    val cellShape = MaterialTheme.shapes.small
    // DayOfWeek values run from 1 (Monday) to 7 (Sunday), so 6 and above means Saturday or Sunday.
    val weekend = date.dayOfWeek.value >= 6
    // Today is marked by background colour alone, so it does not compete with the border used for
    // status or selection.
    val base = Modifier
        .fillMaxWidth()
        .aspectRatio(0.82f)
        .clip(cellShape)
        .background(if (isToday) MaterialTheme.colorScheme.secondaryContainer else kt.bg)
    // Only a day with a negative total gets a status colour (gold). Days with a positive or zero
    // total, or with no entries, get none.
    val status = when {
        group == null -> null
        group.totalMinor < 0 -> kt.gold
        else -> null
    }
    // The status border wins over the selection border, so a selected day with a negative total
    // keeps its gold border and shows selection only through the bold number.
    val withStatus = if (status != null) {
        base.border(1.dp, status.copy(alpha = 0.55f), cellShape)
    } else if (isSelected) {
        base.border(1.dp, MaterialTheme.colorScheme.primary.copy(alpha = 0.55f), cellShape)
    } else {
        base
    }
    // The click handler is added after clip and border, so presses match the rounded cell. The
    // padding comes after it, so the whole cell, padding included, responds to taps.
    Column(
        modifier = withStatus
            .combinedClickable(onClick = onClick, onLongClick = onLongClick)
            .padding(horizontal = 2.dp, vertical = 4.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.SpaceBetween,
    ) {
        Text(
            date.dayOfMonth.toString(),
            style = MaterialTheme.typography.bodyMedium,
            color = if (weekend) kt.muted else MaterialTheme.colorScheme.onSurface,
            fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Normal,
        )
        // softWrap off and maxLines 1 keep a long compact amount from growing the fixed-ratio
        // cell; text that does not fit is cut off instead.
        if (group != null) {
            Text(
                Money.compact(group.totalMinor),
                style = MaterialTheme.typography.labelSmall,
                color = amountColor(group.totalMinor),
                fontWeight = FontWeight.SemiBold,
                softWrap = false,
                maxLines = 1,
            )
        }
    }
}
