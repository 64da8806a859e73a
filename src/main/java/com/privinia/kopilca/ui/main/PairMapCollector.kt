/*
 * Maps each emitted set of "key|value" strings into a map downstream.
 */
package com.privinia.kopilca.ui.main

import kotlinx.coroutines.flow.FlowCollector

internal class PairMapCollector(
    private val downstream: FlowCollector<Map<String, String>>,
) : FlowCollector<Set<String>> {
    /**
     * "a|b" becomes a→b; "a|b|c" or "ab" is dropped; repeated keys keep the last.
     */
    override suspend fun emit(value: Set<String>) {
        downstream.emit(
            value.mapNotNull { pair ->
                pair.split('|')
                    .takeIf { it.size == 2 }
                    ?.let { parts -> parts[0] to parts[1] }
            }.toMap(),
        )
    }
}
