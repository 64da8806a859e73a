/*
 * Filters entries by the UI's selected category key and income flag within a month.
 */
package com.privinia.kopilca.ui.main

import com.privinia.kopilca.data.model.Entry
import java.time.YearMonth

/** Операции выбранного месяца, подходящие по категории и знаку. */
internal class CategoryEntries {
    operator fun invoke(list: List<Entry>, month: YearMonth?, ui: MainUi): List<Entry> {
        // No selected category yields an empty list.
        val c = ui.category ?: return emptyList()
        return MonthModel.inCategory(list, month!!, c.key, c.income)
    }
}
