/*
 * Turns each set of encoded strings into a sorted Category list, publishes it to Categories.custom
 * and then emits it.
 */
package com.privinia.kopilca.ui.main

import com.privinia.kopilca.data.model.Categories
import com.privinia.kopilca.data.model.Category
import kotlinx.coroutines.flow.FlowCollector

class CustomCategoriesCollector(private val collector: FlowCollector<List<Category>>) : FlowCollector<Set<String>> {
    override suspend fun emit(value: Set<String>) {
        // Strings that fail to decode are skipped, so an empty or fully undecodable set yields an
        // empty list.
        return value
            .mapNotNull { Categories.decode(it) }
            .sortedWith(CategoryTitleComparator())
            .let {
                Categories.custom = it
                collector.emit(it)
            }
    }
}
