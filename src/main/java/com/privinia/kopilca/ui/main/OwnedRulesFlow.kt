/*
 * Narrows a rule-list flow to the rules of the given MainViewModel's owner, sorted, by wrapping
 * each collector in OwnedRulesCollector.
 */
package com.privinia.kopilca.ui.main

import com.privinia.kopilca.data.model.RecurringRule
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class OwnedRulesFlow(
    private val upstream: Flow<List<RecurringRule>>,
    private val viewModel: MainViewModel
) : Flow<List<RecurringRule>> {

    override suspend fun collect(collector: FlowCollector<List<RecurringRule>>) {
        upstream.collect(OwnedRulesCollector(collector, viewModel))
    }
}
