/*
 * Reads the stored chart string from each preference snapshot and passes it downstream.
 */
package com.privinia.kopilca.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class ChartCollector(
    private val downstream: FlowCollector<String>,
    private val prefs: DataStorePrefs,
) : FlowCollector<Preferences> {
    /**
     * When chartKey is absent, an empty string is emitted instead of null, so this flow never
     * carries null.
     */
    override suspend fun emit(value: Preferences) {
        downstream.emit(value[prefs.chartKey] ?: "")
    }
}
