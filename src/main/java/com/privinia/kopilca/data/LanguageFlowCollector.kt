/*
 * Maps each preference snapshot to its stored language and forwards it downstream.
 */
package com.privinia.kopilca.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

internal class LanguageFlowCollector(
    private val downstream: FlowCollector<String>,
    private val prefs: DataStorePrefs
) : FlowCollector<Preferences> {

    override suspend fun emit(value: Preferences) {
        // A missing key becomes an empty string, so downstream never receives null.
        downstream.emit(value[prefs.languageKey] ?: "")
    }
}
