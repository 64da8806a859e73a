/*
 * Adapts a Preferences flow to a string flow; each collection wraps the caller's collector in a
 * fresh EmailCollector.
 */
package com.privinia.kopilca.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

// Email из preferences (пустая строка, если не задан)
class EmailFlow(
    private val upstream: Flow<Preferences>,
    private val prefs: DataStorePrefs
) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        // Each snapshot is emitted downstream before upstream continues.
        upstream.collect(EmailCollector(collector, prefs))
    }
}
