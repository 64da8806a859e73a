/*
 * Converts each Preferences snapshot into a ThemeMode and sends it downstream.
 */
package com.privinia.kopilca.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class ThemeCollector(
    private val downstream: FlowCollector<ThemeMode>,
    private val prefs: DataStorePrefs
) : FlowCollector<Preferences> {
    /**
     * The raw themeKey value, possibly null, goes to ThemeMode.of unchanged, so a missing key is
     * resolved there.
     */
    override suspend fun emit(value: Preferences) { downstream.emit(ThemeMode.of(value[prefs.themeKey])) }
}
