/*
 * Turns a Flow of Preferences snapshots into a Flow of the uncountedKey string set by routing them
 * through UncountedCollector.
 */
package com.privinia.kopilca.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class UncountedFlow(
    private val flow: Flow<Preferences>,
    private val prefs: DataStorePrefs,
) : Flow<Set<String>> {
    override suspend fun collect(collector: FlowCollector<Set<String>>) {
        // Each collector gets its own fresh upstream collection, so separate collectors never
        // share one subscription.
        flow.collect(UncountedCollector(collector, prefs))
    }
}
