/*
 * Maps each Preferences snapshot to the stored recurring rules; a missing key gives an empty set.
 */
package com.privinia.kopilca.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class RecurringCollector(
    private val collector: FlowCollector<Set<String>>,
    private val prefs: DataStorePrefs,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        collector.emit(value[prefs.recurringKey] ?: emptySet())
    }
}
