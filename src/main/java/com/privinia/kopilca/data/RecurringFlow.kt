/*
 * Turns a Flow of Preferences snapshots into a Flow<Set<String>>, handing each snapshot to
 * RecurringCollector together with prefs.
 */
package com.privinia.kopilca.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class RecurringFlow(
    private val flow: Flow<Preferences>,
    private val prefs: DataStorePrefs,
) : Flow<Set<String>> {
    override suspend fun collect(collector: FlowCollector<Set<String>>) {
        // Every collect call starts a fresh upstream collection, and it suspends until that
        // upstream flow completes.
        flow.collect(RecurringCollector(collector, prefs))
    }
}
