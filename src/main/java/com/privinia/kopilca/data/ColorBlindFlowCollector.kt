/*
 * Maps each preference snapshot to the stored boolean flag and forwards it, one emission per
 * snapshot.
 */
package com.privinia.kopilca.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

internal class ColorBlindFlowCollector(
    private val downstream: FlowCollector<Boolean>,
    private val prefs: DataStorePrefs
) : FlowCollector<Preferences> {

    override suspend fun emit(value: Preferences) {
        // A missing key reads as false, so downstream always gets a value.
        downstream.emit(value[prefs.colorBlindKey] ?: false)
    }
}
