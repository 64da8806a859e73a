/*
 * Maps each Preferences snapshot to the custom categories; a missing key gives an empty set.
 */
package com.privinia.kopilca.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class CustomCategoriesCollector(
    private val collector: FlowCollector<Set<String>>,
    private val prefs: DataStorePrefs,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        collector.emit(value[prefs.customKey] ?: emptySet())
    }
}
