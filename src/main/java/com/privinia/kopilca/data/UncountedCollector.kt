/*
 * Reads the uncountedKey string set from each Preferences snapshot and passes that set on to the
 * wrapped downstream collector.
 */
package com.privinia.kopilca.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class UncountedCollector(
    private val collector: FlowCollector<Set<String>>,
    private val prefs: DataStorePrefs,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // A missing key yields an empty set, so a store that never saved the key emits emptySet.
        collector.emit(value[prefs.uncountedKey] ?: emptySet())
    }
}
