/*
 * Shows the disputed categories (the keys in Categories.DISPUTED) and the setting that decides
 * whether each one is counted. disputedInMonth picks the disputed pairs out of a MonthView's top
 * expenses and incomes. DisputedCard lists those pairs with icon, title and formatted sum above
 * the action buttons. CountedSetting reads the uncounted key set from MainViewModel as state and
 * shows one chip per disputed key. Tapping a chip calls setCounted for that single key, and the
 * updated set flows back into the chips.
 */
package com.privinia.kopilca.ui.main

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.privinia.kopilca.data.model.Categories
import com.privinia.kopilca.data.model.Kind
import com.privinia.kopilca.data.model.Money
import com.privinia.kopilca.ui.Ru
import com.privinia.kopilca.ui.theme.CategoryIcons
import com.privinia.kopilca.ui.theme.KopilkaTheme
import com.privinia.kopilca.ui.theme.SoftButton
import com.privinia.kopilca.ui.theme.SoftChip
import com.privinia.kopilca.ui.theme.categoryColor

/** Спорные категории, по которым в этом месяце есть записи (из MonthView.topExpenses/topIncomes). */
fun disputedInMonth(v: MonthView): List<Pair<String, Long>> =
    (v.topExpenses + v.topIncomes).filter { it.first in Categories.DISPUTED }

/** Карточка спорных трат/поступлений месяца с выбором: не учитывать или оставить. */
@Composable
fun DisputedCard(
    items: List<Pair<String, Long>>,
    onUncount: () -> Unit,
    onKeep: (() -> Unit)?,
    modifier: Modifier = Modifier,
) {
    val c = KopilkaTheme.colors
    Column(
        modifier
            .fillMaxWidth()
            .clip(MaterialTheme.shapes.large)
            .background(c.card)
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text(Ru.DISPUTED_TITLE, style = MaterialTheme.typography.titleSmall)
        // The question the two buttons answer.
        Text(Ru.DISPUTED_TEXT, color = c.muted, style = MaterialTheme.typography.bodySmall)
        // Each pair is (category key, sum). The keys transfer_in and cash_deposit are looked up as
        // incomes and every other key as an expense, so the title comes from the right kind's
        // catalogue.
        items.forEach { (key, sum) ->
            val kind = if (key == Categories.TRANSFER_IN || key == Categories.CASH_IN) Kind.INCOME else Kind.EXPENSE
            Row {
                Icon(CategoryIcons.of(key), null, Modifier.size(18.dp), tint = categoryColor(key))
                // weight(1f) gives the title the leftover width, which pushes the sum to the row's
                // right end.
                Text(
                    Categories.byKey(key, kind).title,
                    Modifier.weight(1f).padding(start = 12.dp),
                    style = MaterialTheme.typography.bodyMedium,
                )
                Text(
                    Money.format(sum),
                    color = c.muted,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            Button(
                onUncount,
                Modifier.weight(1f).height(38.dp),
            ) { Text(Ru.DISPUTED_UNCOUNT, maxLines = 1) }
            // When onKeep is null only the uncount button is shown, and its weight(1f) then fills
            // the whole row.
            if (onKeep != null) {
                SoftButton(
                    onKeep,
                    Modifier.weight(1f).height(38.dp)
                ) { Text(Ru.DISPUTED_KEEP, maxLines = 1) }
            }
        }
    }
}

/** Настройка учёта: чипы спорных категорий; выбранный чип = категория учитывается, снятый = не учитывается. */
@Composable
fun CountedSetting(vm: MainViewModel) {
    val c = KopilkaTheme.colors
    // collectAsStateWithLifecycle collects only while the lifecycle is at least started, and each
    // new set recomposes the chips.
    val uncounted by vm.uncounted.collectAsStateWithLifecycle()
    Text(Ru.COUNTED_HINT, color = c.muted, style = MaterialTheme.typography.bodySmall)
    // FlowRow wraps chips onto new lines when they don't fit the width.
    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        Categories.DISPUTED.forEach { key ->
            val kind = if (key == Categories.TRANSFER_IN || key == Categories.CASH_IN) Kind.INCOME else Kind.EXPENSE
            // A key is counted unless it is in the uncounted set. For example, if uncounted holds
            // "cash_deposit", that chip shows unselected and a tap calls
            // setCounted(listOf("cash_deposit"), true).
            val counted = key !in uncounted
            SoftChip(
                selected = counted,
                onClick = { vm.setCounted(listOf(key), !counted) },
                label = { Text(Categories.byKey(key, kind).title) },
                leadingIcon = { Icon(CategoryIcons.of(key), null, Modifier.size(18.dp), tint = categoryColor(key)) },
            )
        }
    }
}
