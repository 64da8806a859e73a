/*
 * Maps a Preferences flow to the subsOnKey flag, giving each collect call a new SubsOnCollector
 * bound to prefs.
 */
package com.privinia.kopilca.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class SubsOnFlow(
    private val source: Flow<Preferences>,
    private val prefs: DataStorePrefs
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        source.collect(SubsOnCollector(collector, prefs))
    }
}
