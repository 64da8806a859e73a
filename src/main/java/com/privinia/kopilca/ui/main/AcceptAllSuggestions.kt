/*
 * Marks every given suggestion done by id; with no store, nothing happens.
 */
package com.privinia.kopilca.ui.main

import com.privinia.kopilca.data.bank.Suggestion

private class AcceptAllSuggestions(val all: List<Suggestion>, val model: MainViewModel) {
    fun run() {
        for (suggestion in all) {
            model.suggestionStore?.done(suggestion.id)
        }
    }
}
