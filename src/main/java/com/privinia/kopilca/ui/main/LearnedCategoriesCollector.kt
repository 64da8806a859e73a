/*
 * Decodes each emitted set into a map, stores it in LearnedCategories along with the current
 * account as owner, and then forwards it downstream.
 */
package com.privinia.kopilca.ui.main

import com.privinia.kopilca.data.model.LearnedCategories
import kotlinx.coroutines.flow.FlowCollector

class LearnedCategoriesCollector(private val collector: FlowCollector<Map<String, String>>,
    private val viewModel: MainViewModel) : FlowCollector<Set<String>> {
    override suspend fun emit(value: Set<String>) {
        // Entries that decode to null are dropped; if two entries share a key, toMap keeps the one
        // met last in the set's iteration order.
        return value
            .mapNotNull { LearnedCategories.decode(it) }
            .toMap()
            .let {
                // A null account is stored as an empty owner, and the shared map is assigned
                // before the downstream collector receives it.
                LearnedCategories.owner = viewModel.account ?: ""
                LearnedCategories.map = it
                collector.emit(it)
            }
    }
}
