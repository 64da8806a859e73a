/*
 * Filters each rule list down to one owner and sorts the result before emitting it.
 */
package com.privinia.kopilca.ui.main

import com.privinia.kopilca.data.model.RecurringRule
import kotlinx.coroutines.flow.FlowCollector

class OwnedRulesCollector(
    private val downstream: FlowCollector<List<RecurringRule>>,
    private val viewModel: MainViewModel
) : FlowCollector<List<RecurringRule>> {

    override suspend fun emit(value: List<RecurringRule>) {
        // The owner is read again on every emission, so a changed owner takes effect from the next
        // upstream list.
        val owned = value.filter { it.owner == viewModel.owner }
        downstream.emit(owned.sortedWith(RecurringDayComparator()))
    }
}
