/*
 * Marks one suggestion done by its id, if a store exists.
 */
package com.privinia.kopilca.ui.main

import com.privinia.kopilca.data.bank.Suggestion

private class AcceptSuggestion(val model: MainViewModel, val suggestion: Suggestion) {
    fun run() {
        model.suggestionStore?.done(suggestion.id)
    }
}
