/*
 * Keeps only the suggestions whose bank category, taken from their bank operation, is not in the
 * ignored set.
 */
package com.privinia.kopilca.ui.main

import com.privinia.kopilca.data.bank.BankCategories
import com.privinia.kopilca.data.bank.Suggestion

suspend fun filterSuggestions(all: List<Suggestion>, ignored: Set<String>): List<Suggestion> =
    all.filter { s -> BankCategories.of(s.toBankOp()) !in ignored }
