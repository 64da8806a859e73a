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
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.privinia.kopilca.data.model.Categories

/**
 * Иконка-бейдж категории/статьи — иконки берутся из словаря [CategoryIcons].
 */

/** Иконки категорий по ключу; ключи встроенных категорий и [CUSTOM_ICON_CHOICES]. */
object CategoryIcons {
    private fun icon(key: String, d: String) = key to outline(key, d)

    private val transfer = outline("transfer", "M4 8h14M14 4l4 4-4 4M20 16H6M10 12l-4 4 4 4")
    private val cash = outline("cash", "M3 7h18v10H3zM12 9.5a2.5 2.5 0 1 1 0 5 2.5 2.5 0 1 1 0-5z")
    private val gift = outline("gift",
        "M4 9h16v4H4zM6 13h12v8H6zM12 9v12M12 9C10 4 6 6 9 9M12 9c2-5 6-3 3 0")
    private val icons: Map<String, ImageVector> = mapOf(
        icon("c_", "M4 4h7l9 9-7 7-9-9zM8 8h.01"),
        icon("home", "M4 11l8-7 8 7M6 9v11h12V9M10 20v-6h4v6"),
        icon("food", "M3 4h3l2 11h10l2-8H7M9 20h.01M17 20h.01"),
        icon("cafe", "M5 9h11v5a5 5 0 0 1-5 5h-1a5 5 0 0 1-5-5z" +
            "M16 10h1a3 3 0 0 1 0 6h-1M9 3v3M13 3v3"),
        icon("transport", "M6 4h12v13H6zM6 11h12M8 17v3M16 17v3M9 14h.01M15 14h.01"),
        icon("health", "M10 4h4v6h6v4h-6v6h-4v-6H4v-4h6z"),
        icon("shopping", "M5 8h14l-1 12H6zM9 8V6a3 3 0 0 1 6 0v2"),
        icon("marketplaces", "M4 8l8-4 8 4v8l-8 4-8-4zM4 8l8 4 8-4M12 12v8"),
        icon("subscriptions", "M4 12a8 8 0 0 1 14-5M18 3v4h-4M20 12a8 8 0 0 1-14 5M6 21v-4h4"),
        icon("sport", "M3 10v4M6 7v10M18 7v10M21 10v4M6 12h12"),
        icon("fun", "M12 3l2.6 5.6 6 .7-4.5 4.1 1.2 6-5.3-3-5.3 3 1.2-6-4.5-4.1 6-.7z"),
        icon("travel", "M12 8a4 4 0 1 0 0 8 4 4 0 1 0 0-8zM12 2v2M12 20v2M2 12h2M20 12h2" +
            "M5 5l1.5 1.5M17.5 17.5L19 19M5 19l1.5-1.5M17.5 6.5L19 5"),
        icon("connection", "M8 3h8v18H8zM11 18h2"),
        icon("taxes", "M6 3h12v18l-3-2-3 2-3-2-3 2zM9 8h6M9 12h6"),
        icon("scissors", "M8.5 7a2.5 2.5 0 1 1-5 0 2.5 2.5 0 1 1 5 0z" +
            "M8.5 17a2.5 2.5 0 1 1-5 0 2.5 2.5 0 1 1 5 0zM8 8.5L20 18M8 15.5L20 6"),
        icon("salary", "M4 8h16v11H4zM9 8V5h6v3M4 13h16"),
        icon("side", "M13 3L5 14h6l-1 7 8-11h-6z"),
        icon("deposits", "M3 10l9-6 9 6M5 10v8M9.5 10v8M14.5 10v8M19 10v8M3 20h18"),
        icon("interest", "M4 18l6-6 4 4 6-8M15 8h5v5"),
        "statement" to KopilkaIcons.document,
        "gift" to gift, "presents" to gift,
        Categories.TRANSFER to transfer, Categories.TRANSFER_IN to transfer,
        Categories.OWN_TRANSFER to transfer, Categories.OWN_TRANSFER_IN to transfer,
        Categories.CASH to cash, Categories.CASH_IN to cash,
    )

    /**
     * A custom category shows the icon key it stores in emoji, else its parent's icon; any key
     * still unknown (a fresh "c_…", "other") gets the generic "c_" tag.
     */
    fun of(key: String): ImageVector {
        val c = Categories.custom.firstOrNull { it.key == key }
        return icons[c?.emoji.orEmpty()] ?: icons[c?.parent.orEmpty()] ?: icons[key]
            ?: icons.getValue("c_")
    }
}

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
            .background(c.copy(alpha = if (KopilkaTheme.colors.isDark) 0.22f else 0.15f), CircleShape),
        contentAlignment = Alignment.Center,
    ) {
        // The icon is half the badge size, so the default 36 dp badge holds an 18 dp icon.
        Icon(CategoryIcons.of(key), contentDescription = null,
            modifier = Modifier.size(size * 0.5f), tint = c)
    }
}
