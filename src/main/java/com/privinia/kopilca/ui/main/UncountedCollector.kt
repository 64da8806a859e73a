/*
 * Forwards each string set downstream unchanged, after first storing it in MonthModel.
 */
package com.privinia.kopilca.ui.main

import kotlinx.coroutines.flow.FlowCollector

class UncountedCollector(
    private val downstream: FlowCollector<Set<String>>
) : FlowCollector<Set<String>> {

    /**
     * An empty set is stored and forwarded like any other.
     */
    override suspend fun emit(value: Set<String>) {
        // Keep MonthModel in sync before passing the set on unchanged
        MonthModel.uncounted = value
        downstream.emit(value)
    }
}
