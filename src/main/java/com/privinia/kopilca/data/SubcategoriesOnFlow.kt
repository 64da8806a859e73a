/*
 * Turns a stream of preference snapshots into Boolean values by wrapping each downstream collector
 * in a SubcategoriesOnCollector that shares this flow's prefs.
 */
package com.privinia.kopilca.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

// Preferences flow mapped to Boolean through SubcategoriesOnCollector.
class SubcategoriesOnFlow(
    private val source: Flow<Preferences>,
    private val prefs: DataStorePrefs,
) : Flow<Boolean> {
    /**
     * Nothing is read until collect is called, and each call starts its own collection of source
     * with its own wrapper.
     */
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        source.collect(SubcategoriesOnCollector(collector, prefs))
    }
}
