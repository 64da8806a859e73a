package com.privinia.kopilca.data.model

import java.time.LocalDate

/**
 * Entry values that may be only partly filled in; every field except [note] is nullable.
 */
data class QuickEntry(
    val amountMinor: Long? = null,
    val kind: Kind? = null,
    val category: String? = null,
    val date: LocalDate? = null,
    val note: String = "",
)
