/*
 * Maps a Preferences flow to the goalsShownKey flag, wrapping the downstream collector in a new
 * GoalsShownCollector on every collect.
 */
package com.privinia.kopilca.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class GoalsShownFlow(
    private val source: Flow<Preferences>,
    private val prefs: DataStorePrefs
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        source.collect(GoalsShownCollector(collector, prefs))
    }
}
