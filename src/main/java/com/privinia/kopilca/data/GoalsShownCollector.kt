/*
 * Forwards goalsShownKey from each Preferences snapshot, emitting true when the key has never been
 * written.
 */
package com.privinia.kopilca.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class GoalsShownCollector(
    private val collector: FlowCollector<Boolean>,
    private val prefs: DataStorePrefs
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // Every snapshot is re-emitted, even when this key is unchanged.
        collector.emit(value[prefs.goalsShownKey] ?: true)
    }
}
