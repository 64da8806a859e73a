/*
 * Flow view of a string-set flow as maps, parsing each set through PairMapCollector.
 */
package com.privinia.kopilca.ui.main

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class PairMapFlow(
    private val source: Flow<Set<String>>,
) : Flow<Map<String, String>> {
    override suspend fun collect(collector: FlowCollector<Map<String, String>>) {
        source.collect(PairMapCollector(collector))
    }
}
