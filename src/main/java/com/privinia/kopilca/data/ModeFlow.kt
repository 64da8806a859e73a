/*
 * Adapts a Preferences flow to a nullable string flow by routing every upstream snapshot through a
 * new ModeCollector per collection.
 */
package com.privinia.kopilca.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

// Режим из preferences (null, если не задан)
class ModeFlow(
    private val upstream: Flow<Preferences>,
    private val prefs: DataStorePrefs
) : Flow<String?> {
    override suspend fun collect(collector: FlowCollector<String?>) {
        // Cancelling the collecting coroutine also stops upstream collection.
        upstream.collect(ModeCollector(collector, prefs))
    }
}
