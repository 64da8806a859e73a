/*
 * Exposes four string-set preferences as flows, each mapping every value emitted by dataStore.data
 * to the set stored under one key.
 */
package com.privinia.kopilca.data

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

class DataStorePrefs {
    /**
     * An absent key yields an empty set, never null.
     */
    val customKeysFlow: Flow<Set<String>> = dataStore.data.map { it[customKey] ?: emptySet() }
    val learnedKeysFlow: Flow<Set<String>> = dataStore.data.map { it[learnedKey] ?: emptySet() }
    val importExcludedFlow: Flow<Set<String>> = dataStore.data.map { it[importExcludedKey] ?: emptySet() }
    val importAccountsFlow: Flow<Set<String>> = dataStore.data.map { it[importAccountsKey] ?: emptySet() }
}
