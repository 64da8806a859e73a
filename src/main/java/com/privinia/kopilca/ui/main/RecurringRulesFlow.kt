/*
 * Decodes a flow of encoded string sets into RecurringRule lists, leaving the per-value work to
 * RecurringRulesCollector on each collection.
 */
package com.privinia.kopilca.ui.main

import com.privinia.kopilca.data.model.RecurringRule
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class RecurringRulesFlow(
    private val upstream: Flow<Set<String>>
) : Flow<List<RecurringRule>> {

    override suspend fun collect(collector: FlowCollector<List<RecurringRule>>) {
        upstream.collect(RecurringRulesCollector(collector))
    }
}
