/*
 * Maps each Preferences snapshot to the stored email and forwards it downstream.
 */
package com.privinia.kopilca.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class EmailCollector(
    private val downstream: FlowCollector<String>,
    private val prefs: DataStorePrefs
) : FlowCollector<Preferences> {
    /**
     * Unchanged snapshots still produce repeated emissions, because nothing here filters
     * duplicates.
     */
    override suspend fun emit(value: Preferences) { downstream.emit(value[prefs.emailKey] ?: "") }
}
