/*
 * Maps each Preferences snapshot to the subcategories switch; never set means on.
 */
package com.privinia.kopilca.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class SubcategoriesOnCollector(
    private val collector: FlowCollector<Boolean>,
    private val prefs: DataStorePrefs,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        collector.emit(value[prefs.subsOnKey] ?: true)
    }
}
