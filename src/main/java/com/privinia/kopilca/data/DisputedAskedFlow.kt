/*
 * Turns a Flow of Preferences snapshots into a Flow of the disputedAskedKey flag by way of
 * DisputedAskedCollector.
 */
package com.privinia.kopilca.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class DisputedAskedFlow(
    private val flow: Flow<Preferences>,
    private val prefs: DataStorePrefs,
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        // Each collect runs its own upstream collection, and emissions arrive in snapshot order.
        flow.collect(DisputedAskedCollector(collector, prefs))
    }
}
