/*
 * Collects the fixed text and icon lambdas used by the category dialogs and chips, kept as object
 * fields so each is built once and reused. Those with a RowScope receiver fit button content, the
 * others fit label and icon slots.
 */
package com.privinia.kopilca.ui.main

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.privinia.kopilca.ui.Ru
import com.privinia.kopilca.ui.theme.Glyph
import com.privinia.kopilca.ui.theme.KopilkaIcons
import com.privinia.kopilca.ui.theme.KopilkaTheme

/**
 * Composable lambdas shared by `CategoriesUi.kt`
 */
internal object CategoriesUiSlots {
    /**
     * cancelText, nameDialogCancelText and editDialogCancelText draw the same text but stay
     * separate values, one per place of use.
     */
    internal val cancelText: @Composable RowScope.() -> Unit = { Text(Ru.CANCEL) }

    internal val nameDialogCancelText: @Composable RowScope.() -> Unit = { Text(Ru.CANCEL) }

    internal val categoryNameLabel: @Composable () -> Unit = { Text(Ru.CATEGORY_NAME) }

    internal val newCategoryChipLabel: @Composable () -> Unit = { Text(Ru.CATEGORY_NEW_CHIP) }

    /**
     * Tinted with the theme's income color, unlike the button glyph below, which passes only the
     * icon and 18.
     */
    internal val newCategoryChipIcon: @Composable () -> Unit = {
        Glyph(
            icon = KopilkaIcons.add,
            size = 18,
            color = KopilkaTheme.colors.income,
        )
    }

    internal val doneText: @Composable RowScope.() -> Unit = { Text(Ru.DONE) }

    internal val renameText: @Composable RowScope.() -> Unit = { Text(Ru.RENAME) }

    /**
     * The Spacer's 8dp start padding separates the icon from the text in the row.
     */
    internal val newSubcategoryButtonContent: @Composable RowScope.() -> Unit = {
        Glyph(KopilkaIcons.add, 18)
        Spacer(Modifier.padding(start = 8.dp))
        Text(Ru.SUBCATEGORY_NEW)
    }

    internal val renameCategoryText: @Composable RowScope.() -> Unit = { Text(Ru.CATEGORY_RENAME) }

    internal val editDialogCancelText: @Composable RowScope.() -> Unit = { Text(Ru.CANCEL) }
}
