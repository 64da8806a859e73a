/*
 * One entry as a tappable row: category badge, category title over a note and position line, and
 * the signed amount; an optional inset divider follows it.
 */
package com.privinia.kopilca.ui.main

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.privinia.kopilca.data.model.Categories
import com.privinia.kopilca.data.model.Entry
import com.privinia.kopilca.data.model.Kind
import com.privinia.kopilca.data.model.Money
import com.privinia.kopilca.ui.theme.CategoryBadge
import com.privinia.kopilca.ui.theme.KopilkaTheme

/**
 * [categoryName] is the extra label put after the note on the second line; both callers pass the
 * name of the entry's position there, and null (a position no longer listed) shows none.
 */
@Composable
fun EntryRow(
    entry: Entry,
    categoryName: String?,
    showDivider: Boolean = false,
    onClick: () -> Unit,
) {
    val c = KopilkaTheme.colors
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        CategoryBadge(entry.category, size = 36.dp)
        Spacer(Modifier.width(12.dp))
        // The weight leaves the amount its full width; long titles and notes ellipsize instead.
        Column(Modifier.weight(1f)) {
            Text(Categories.fullTitle(entry.category, Kind.of(entry.kind)), fontWeight = FontWeight.Medium,
                maxLines = 1, overflow = TextOverflow.Ellipsis)
            // Blank parts are skipped, so an entry without note or position draws no second line.
            val sub = listOfNotNull(entry.note, categoryName).filter { it.isNotBlank() }.joinToString(" · ")
            if (sub.isNotEmpty()) Text(sub, color = c.muted, maxLines = 1, overflow = TextOverflow.Ellipsis,
                style = MaterialTheme.typography.bodySmall)
        }
        // Expenses are shown negative; the entry's own currency is kept, as foreign rows are listed too.
        Text(Money.format(if (entry.isIncome) entry.amountMinor else -entry.amountMinor, true, entry.currency),
            fontWeight = FontWeight.SemiBold,
            color = if (entry.isIncome) c.income else MaterialTheme.colorScheme.onSurface)
    }
    // Inset past the badge (16 + 36 + 12 dp), so the divider lines up with the text.
    if (showDivider) HorizontalDivider(Modifier.padding(start = 64.dp), color = c.soft)
}
