/*
 * Decodes each string set into a RecurringRule list.
 */
package com.privinia.kopilca.ui.main

import com.privinia.kopilca.data.model.RecurringRule
import kotlinx.coroutines.flow.FlowCollector

class RecurringRulesCollector(
    private val downstream: FlowCollector<List<RecurringRule>>
) : FlowCollector<Set<String>> {

    override suspend fun emit(value: Set<String>) {
        // Entries that decode to null are dropped, so a set with nothing decodable still emits an
        // empty list.
        val rules = value.mapNotNull { RecurringRule.decode(it) }
        downstream.emit(rules)
    }
}
