/*
 * Turns preference snapshots into currency strings, emitting one string per snapshot.
 */
package com.privinia.kopilca.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class CurrencyFlow(
    private val source: Flow<Preferences>,
    private val prefs: DataStorePrefs
) : Flow<String> {

    override suspend fun collect(collector: FlowCollector<String>) {
        // Each collection starts a fresh upstream collect with its own adapter, so collectors
        // never share state.
        source.collect(CurrencyFlowCollector(collector, prefs))
    }
}
