/*
 * Reads the bankNotifKey boolean from each Preferences snapshot and forwards it to the downstream
 * collector, one value per snapshot.
 */
package com.privinia.kopilca.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class BankNotificationsCollector(
    private val collector: FlowCollector<Boolean>,
    private val prefs: DataStorePrefs,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // A missing key counts as false, so a never-written flag emits false.
        collector.emit(value[prefs.bankNotifKey] ?: false)
    }
}
