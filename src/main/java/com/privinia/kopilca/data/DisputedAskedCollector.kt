/*
 * Reads the disputedAskedKey boolean from each Preferences snapshot and forwards it to the
 * downstream collector, one value per snapshot.
 */
package com.privinia.kopilca.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class DisputedAskedCollector(
    private val collector: FlowCollector<Boolean>,
    private val prefs: DataStorePrefs,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // A missing key counts as false, so a never-written flag emits false.
        collector.emit(value[prefs.disputedAskedKey] ?: false)
    }
}
