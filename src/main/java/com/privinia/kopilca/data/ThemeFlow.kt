/*
 * Adapts a Preferences flow to a ThemeMode flow; every collection builds its own ThemeCollector
 * over the given collector.
 */
package com.privinia.kopilca.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Текущая тема приложения. */
class ThemeFlow(
    private val upstream: Flow<Preferences>,
    private val prefs: DataStorePrefs
) : Flow<ThemeMode> {
    override suspend fun collect(collector: FlowCollector<ThemeMode>) {
        // Suspends until upstream completes or fails.
        upstream.collect(ThemeCollector(collector, prefs))
    }
}
