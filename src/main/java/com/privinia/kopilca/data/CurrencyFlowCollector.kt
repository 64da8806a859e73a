/*
 * Maps each preference snapshot to its stored currency and forwards it downstream.
 */
package com.privinia.kopilca.data

import androidx.datastore.preferences.core.Preferences
import com.privinia.kopilca.data.model.Currencies
import kotlinx.coroutines.flow.FlowCollector

internal class CurrencyFlowCollector(
    private val downstream: FlowCollector<String>,
    private val prefs: DataStorePrefs
) : FlowCollector<Preferences> {

    override suspend fun emit(value: Preferences) {
        // A missing key falls back to Currencies.DEFAULT, so downstream never receives null.
        downstream.emit(value[prefs.currencyKey] ?: Currencies.DEFAULT)
    }
}
