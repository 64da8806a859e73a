/*
 * Immutable entry-form state with raw-text inputs; defaults are an expense on the current date
 * (read at each construction), account "bank", no edited Entry and draft -1.
 */
package com.privinia.kopilca.ui.main

import com.privinia.kopilca.data.model.Entry
import com.privinia.kopilca.data.model.Kind
import java.time.LocalDate

data class EntryForm(
    val kind: Kind = Kind.EXPENSE,
    val amount: String = "",
    val category: String = "",
    val date: LocalDate = LocalDate.now(),
    val note: String = "",
    val account: String = "bank",
    val position: String = "",
    val editing: Entry? = null,
    val error: String = "",
    val suggestion: String = "",
    val repeat: String = "",
    val repeatDay: Int = 0,
    val draft: Int = -1,
)
