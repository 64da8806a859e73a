/*
 * Reads the stored hidden string set from each preference snapshot and passes it downstream.
 */
package com.privinia.kopilca.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class HiddenCollector(
    private val downstream: FlowCollector<Set<String>>,
    private val prefs: DataStorePrefs,
) : FlowCollector<Preferences> {
    /**
     * An absent key becomes an empty set, so null is never emitted. Every snapshot produces an
     * emission, even when the set is unchanged.
     */
    override suspend fun emit(value: Preferences) {
        downstream.emit(value[prefs.hiddenKey] ?: emptySet())
    }
}
