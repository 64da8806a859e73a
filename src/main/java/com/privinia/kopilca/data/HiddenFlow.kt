/*
 * Exposes the hidden setting as a Set<String> flow. Each collect wraps the caller in a
 * HiddenCollector that reads one key per snapshot.
 */
package com.privinia.kopilca.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class HiddenFlow(
    private val source: Flow<Preferences>,
    private val prefs: DataStorePrefs,
) : Flow<Set<String>> {
    override suspend fun collect(collector: FlowCollector<Set<String>>) {
        source.collect(HiddenCollector(collector, prefs))
    }
}
