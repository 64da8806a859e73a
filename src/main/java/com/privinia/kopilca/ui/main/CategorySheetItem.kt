/*
 * Renders the entry at a given index of a lazy list as an EntryRow with a divider. The row shows
 * the entry's category name, and a click passes that entry to the view model's edit.
 */
package com.privinia.kopilca.ui.main

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.privinia.kopilca.data.model.Entry

@Composable
internal fun LazyItemScope.CategorySheetItem(
    index: Int,
    items: List<Entry>,
    names: Map<String?, String>,
    model: MainViewModel,
) {
    val entry = items[index]
    // The names map is keyed by entry.position, and a missing key gives a null categoryName. The
    // click callback is remembered per model and entry, so it is rebuilt only when one of them
    // changes.
    EntryRow(
        entry = entry,
        categoryName = names[entry.position],
        showDivider = true,
        onClick = remember(model, entry) { EditEntryAction(model, entry) },
    )
}
