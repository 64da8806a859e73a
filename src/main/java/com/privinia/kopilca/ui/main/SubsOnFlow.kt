/*
 * Wraps a Boolean flow so every value passes through SubsOnCollector, which records it in
 * Categories before forwarding it.
 */
package com.privinia.kopilca.ui.main

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class SubsOnFlow(private val flow: Flow<Boolean>) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        flow.collect(SubsOnCollector(collector))
    }
}
