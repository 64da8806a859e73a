/*
 * Wraps a flow of encoded category strings so each collection yields a decoded, sorted list
 * through CustomCategoriesCollector, which also updates Categories.custom.
 */
package com.privinia.kopilca.ui.main

import com.privinia.kopilca.data.model.Category
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class CustomCategoriesFlow(private val flow: Flow<Set<String>>) : Flow<List<Category>> {
    override suspend fun collect(collector: FlowCollector<List<Category>>) {
        flow.collect(CustomCategoriesCollector(collector))
    }
}
