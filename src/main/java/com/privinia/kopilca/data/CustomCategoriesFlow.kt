/*
 * Turns a Preferences flow into a flow of string sets, handing each upstream value to a
 * CustomCategoriesCollector for mapping.
 */
package com.privinia.kopilca.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class CustomCategoriesFlow(
    private val source: Flow<Preferences>,
    private val prefs: DataStorePrefs
) : Flow<Set<String>> {
    override suspend fun collect(collector: FlowCollector<Set<String>>) {
        // Each collect call subscribes to source again with a new collector.
        source.collect(CustomCategoriesCollector(collector, prefs))
    }
}
