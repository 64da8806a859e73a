/*
 * Forwards the value under modeKey from each snapshot, keeping null when it is unset, so
 * downstream must handle its absence.
 */
package com.privinia.kopilca.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class ModeCollector(
    private val downstream: FlowCollector<String?>,
    private val prefs: DataStorePrefs
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) { downstream.emit(value[prefs.modeKey]) }
}
