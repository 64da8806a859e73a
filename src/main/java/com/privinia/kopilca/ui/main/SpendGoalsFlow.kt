/*
 * Turns an upstream flow of any type into a flow of SpendGoal lists by wrapping each collector in
 * SpendGoalsCollector.
 */
package com.privinia.kopilca.ui.main

import com.privinia.kopilca.data.model.SpendGoal
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class SpendGoalsFlow<T>(
    private val upstream: Flow<T>
) : Flow<List<SpendGoal>>{
    override suspend fun collect(collector: FlowCollector<List<SpendGoal>>) {
        upstream.collect(SpendGoalsCollector(collector))
    }
}
