/*
 * Maps a Preferences flow to the stored goalsKey set, creating a GoalsCollector per collect call
 * over the same prefs.
 */
package com.privinia.kopilca.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class GoalsFlow(
    private val source: Flow<Preferences>,
    private val prefs: DataStorePrefs
) : Flow<Set<String>> {
    override suspend fun collect(collector: FlowCollector<Set<String>>) {
        source.collect(GoalsCollector(collector, prefs))
    }
}
