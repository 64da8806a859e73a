/*
 * Wraps a flow of encoded string sets so that each collection decodes them into a map through
 * LearnedCategoriesCollector, which also refreshes shared state.
 */
package com.privinia.kopilca.ui.main

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class LearnedCategoriesFlow(private val flow: Flow<Set<String>>,
    private val viewModel: MainViewModel) : Flow<Map<String, String>> {
    override suspend fun collect(collector: FlowCollector<Map<String, String>>) {
        flow.collect(LearnedCategoriesCollector(collector, viewModel))
    }
}
