/*
 * Reads the animations flag from each preference snapshot and passes it downstream.
 */
package com.privinia.kopilca.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class AnimationsCollector(
    private val downstream: FlowCollector<Boolean>,
    private val prefs: DataStorePrefs,
) : FlowCollector<Preferences> {
    /**
     * A missing key yields true, so animations stay on until a value is stored.
     */
    override suspend fun emit(value: Preferences) {
        downstream.emit(value[prefs.animationsKey] ?: true)
    }
}
