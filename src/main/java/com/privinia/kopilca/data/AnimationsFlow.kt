/*
 * Exposes the animations setting as a Boolean flow. Each collect wraps the caller in an
 * AnimationsCollector, which reads one key from every snapshot.
 */
package com.privinia.kopilca.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class AnimationsFlow(
    private val source: Flow<Preferences>,
    private val prefs: DataStorePrefs,
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        source.collect(AnimationsCollector(collector, prefs))
    }
}
