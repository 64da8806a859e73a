/*
 * Forwards subsOnKey from each Preferences snapshot, emitting false when the key is absent, so the
 * flag defaults off.
 */
package com.privinia.kopilca.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class SubsOnCollector(
    private val collector: FlowCollector<Boolean>,
    private val prefs: DataStorePrefs
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        collector.emit(value[prefs.subsOnKey] ?: false)
    }
}
