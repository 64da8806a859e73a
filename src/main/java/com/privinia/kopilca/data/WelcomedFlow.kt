/*
 * Turns preference snapshots into the stored string set, emitting one set per snapshot.
 */
package com.privinia.kopilca.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class WelcomedFlow(
    private val source: Flow<Preferences>,
    private val prefs: DataStorePrefs
) : Flow<Set<String>> {

    override suspend fun collect(collector: FlowCollector<Set<String>>) {
        // Each collection starts a fresh upstream collect with its own adapter.
        source.collect(WelcomedFlowCollector(collector, prefs))
    }
}
