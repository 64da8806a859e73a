/*
 * Turns each Preferences snapshot into the set stored under recurringKey, for use as an upstream
 * collector.
 */
package com.privinia.kopilca.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class RecurringMapCollector(
    private val downstream: FlowCollector<Set<String>>,
    private val prefs: DataStorePrefs
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // An unset key yields an empty set, so downstream never receives null.
        downstream.emit(value[prefs.recurringKey] ?: emptySet())
    }
}
