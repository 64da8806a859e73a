/*
 * Decodes each set of encoded strings into SpendGoal objects, sorts them and emits the list,
 * writing no shared state along the way.
 */
package com.privinia.kopilca.ui.main

import com.privinia.kopilca.data.model.SpendGoal
import kotlinx.coroutines.flow.FlowCollector

class SpendGoalsCollector(private val collector: FlowCollector<List<SpendGoal>>) : FlowCollector<Set<String>> {
    override suspend fun emit(value: Set<String>) {
        // Undecodable entries are dropped before sorting, so an empty set emits an empty list.
        return value
            .mapNotNull { SpendGoal.decode(it) }
            // Primary order by the first key, ties broken by the second
            .sortedWith(compareBy(NotAllGoalSelector, GoalKeySelector))
            .let { collector.emit(it) }
    }
}
