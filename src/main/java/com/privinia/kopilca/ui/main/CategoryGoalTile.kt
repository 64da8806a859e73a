/*
 * One monthly limit as a tappable tile: badge and title, spent of limit, a progress bar and the
 * amount left (or overspent), coloured by the limit's state.
 */
package com.privinia.kopilca.ui.main

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.privinia.kopilca.data.model.Categories
import com.privinia.kopilca.data.model.GoalProgress
import com.privinia.kopilca.data.model.GoalState
import com.privinia.kopilca.data.model.Money
import com.privinia.kopilca.data.model.SpendGoal
import com.privinia.kopilca.ui.Ru
import com.privinia.kopilca.ui.theme.CategoryBadge
import com.privinia.kopilca.ui.theme.KopilkaTheme

/** Fixed width, as the tiles sit side by side in a lazy row (GoalItemContent). */
@Composable
fun CategoryGoalTile(item: GoalProgress, onClick: () -> Unit) {
    // The accent colour is picked once per composition and reused for the progress bar and the
    // bottom line, so both always show the same state.
    val c = KopilkaTheme.colors
    val key = item.goal.key
    // The when covers all three GoalState values with no else branch: OK takes the income colour,
    // CLOSE gold and OVER the expense colour. Adding a state to GoalState therefore needs a branch
    // here.
    val accent = when (item.state) {
        GoalState.OK -> c.income
        GoalState.CLOSE -> c.gold
        GoalState.OVER -> c.expense
    }
    // Clip comes before background and clickable, so both the card fill and the ripple keep the
    // large rounded shape. Padding comes last, so the whole 172 dp tile, padding included, takes
    // the tap.
    Column(
        Modifier.width(172.dp).clip(MaterialTheme.shapes.large).background(c.card)
            .clickable(onClick = onClick).padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            CategoryBadge(key, size = 28.dp)
            Spacer(Modifier.width(8.dp))
            // SpendGoal.ALL stands for no single category, so it gets its own title. Every other
            // key is looked up through Categories.fullTitle.
            Text(if (key == SpendGoal.ALL) Ru.GOAL_ALL else Categories.fullTitle(key),
                fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        // The placeholders are filled by plain text replacement: {0} gets the spent amount and {1}
        // the limit, each formatted by Money.format.
        Text(Ru.GOAL_OF.replace("{0}", Money.format(item.spentMinor)).replace("{1}", Money.format(item.goal.limitMinor)),
            color = c.muted, style = MaterialTheme.typography.bodySmall, maxLines = 1)
        // share runs past 1 when overspent; the bar just stays full then.
        LinearProgressIndicator(progress = { item.share.coerceIn(0f, 1f) }, Modifier.fillMaxWidth(),
            color = accent, trackColor = c.soft)
        // The OVER branch negates leftMinor, so a negative amount left such as −1 200 reads as 1
        // 200 over the limit. In every other state leftMinor is shown as it is.
        Text(if (item.state == GoalState.OVER) Ru.GOAL_OVER.replace("{0}", Money.format(-item.leftMinor))
            else Ru.GOAL_LEFT.replace("{0}", Money.format(item.leftMinor)),
            color = accent, style = MaterialTheme.typography.bodySmall, fontWeight = FontWeight.SemiBold)
    }
}
