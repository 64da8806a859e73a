/*
 * Forwards goalsKey's string set from each Preferences snapshot, emitting an empty set rather than
 * null when the key is missing.
 */
package com.privinia.kopilca.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class GoalsCollector(
    private val collector: FlowCollector<Set<String>>,
    private val prefs: DataStorePrefs
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        collector.emit(value[prefs.goalsKey] ?: emptySet())
    }
}
