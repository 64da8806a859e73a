/*
 * Exposes the chart setting as a String flow. Each collect wraps the caller in a ChartCollector
 * over the same preference source.
 */
package com.privinia.kopilca.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ChartFlow(
    private val source: Flow<Preferences>,
    private val prefs: DataStorePrefs,
) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        source.collect(ChartCollector(collector, prefs))
    }
}
