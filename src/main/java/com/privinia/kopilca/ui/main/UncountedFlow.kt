/*
 * Passes each string set from upstream through UncountedCollector, which updates MonthModel before
 * forwarding the same set.
 */
package com.privinia.kopilca.ui.main

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class UncountedFlow(
    private val upstream: Flow<Set<String>>
) : Flow<Set<String>>{
    override suspend fun collect(collector: FlowCollector<Set<String>>) {
        upstream.collect(UncountedCollector(collector))
    }
}
