/*
 * Wraps a single load call on the given suggestion store.
 */
package com.privinia.kopilca.ui.main

import com.privinia.kopilca.data.bank.SuggestionStore

internal class SuggestionLoader(private val store: SuggestionStore) { fun run() { store.load() } }
