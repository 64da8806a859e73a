/*
 * Maps each preference snapshot to its stored string set and forwards it downstream.
 */
package com.privinia.kopilca.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

internal class WelcomedFlowCollector(
    private val downstream: FlowCollector<Set<String>>,
    private val prefs: DataStorePrefs
) : FlowCollector<Preferences> {

    override suspend fun emit(value: Preferences) {
        // orEmpty turns a missing key into an empty set, never null.
        downstream.emit(value[prefs.welcomedKey].orEmpty())
    }
}
