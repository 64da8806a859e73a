/*
 * Turns an upstream flow of encoded goal sets into a flow of SpendGoal lists by wrapping each collector in
 * SpendGoalsCollector.
 */
package com.privinia.kopilca.ui.main

import com.privinia.kopilca.data.model.SpendGoal
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class SpendGoalsFlow(
    private val upstream: Flow<Set<String>>
) : Flow<List<SpendGoal>>{
    override suspend fun collect(collector: FlowCollector<List<SpendGoal>>) {
        upstream.collect(SpendGoalsCollector(collector))
    }
}
