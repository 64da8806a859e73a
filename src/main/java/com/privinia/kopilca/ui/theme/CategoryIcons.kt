/*
 * Maps icon keys to circular icon cells for categories. CategoryIconPicker draws one tappable cell
 * per entry of CUSTOM_ICON_CHOICES, resolves each key through CategoryIcons.of and passes the
 * tapped key to onPick. It keeps no state of its own, so the highlight moves only when the caller
 * passes the picked key back as selected. CategoryBadge draws one key's icon tinted with
 * categoryColor on a faint circle of that colour.
 */
package com.privinia.kopilca.ui.theme

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Иконка-бейдж категории/статьи — иконки берутся из словаря [CategoryIcons].
 */

/** Набор выбора иконки для своей категории — ключи из [CategoryIcons]. */
val CUSTOM_ICON_CHOICES = listOf(
    "", // пустая = общая иконка «c_»
    "home", "food", "cafe", "transport", "health", "shopping", "travel",
    "fun", "sport", "connection", "subscriptions", "taxes", "scissors",
    "gift", "presents", "marketplaces", "salary", "side", "deposits", "interest",
)

@Composable
fun CategoryIconPicker(
    selected: String,
    onPick: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    val colors = KopilkaTheme.colors
    LazyRow(modifier = modifier, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        items(CUSTOM_ICON_CHOICES.size) { i ->
            val k = CUSTOM_ICON_CHOICES[i]
            // Keys are compared by plain string equality, so an empty selected value highlights
            // the empty first choice.
            val isSel = k == selected
            // The empty key is looked up as "c_" instead of "".
            val vec = if (k.isEmpty()) CategoryIcons.of("c_") else CategoryIcons.of(k)
            Box(
                Modifier
                    .size(44.dp)
                    .clip(CircleShape)
                    .background(if (isSel) MaterialTheme.colorScheme.primary.copy(alpha = 0.16f) else colors.card)
                    .border(2.dp, if (isSel) MaterialTheme.colorScheme.primary else Color.Transparent, CircleShape)
                    .clickable { onPick(k) },
                contentAlignment = Alignment.Center,
            ) {
                Icon(vec, contentDescription = null, modifier = Modifier.size(22.dp),
                    tint = if (isSel) MaterialTheme.colorScheme.primary else colors.muted)
            }
        }
    }
}

@Composable
fun CategoryBadge(key: String, size: Dp = 36.dp) {
    val c = categoryColor(key)
    Box(
        Modifier
            .size(size)
            .background(c.copy(alpha = if (KopilkaTheme.colors.isDark()) 0.22f else 0.15f), CircleShape),
        contentAlignment = Alignment.Center,
    ) {
        // The icon is half the badge size, so the default 36 dp badge holds an 18 dp icon.
        Icon(CategoryIcons.of(key), contentDescription = null,
            modifier = Modifier.size(size * 0.5f), tint = c)
    }
}
