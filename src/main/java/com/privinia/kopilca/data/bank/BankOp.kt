package com.privinia.kopilca.data.bank

import java.time.LocalDate

/** One parsed statement line (bank-agnostic). amountMinor is signed minor units. */
data class BankOp(
    val date: LocalDate,
    val amountMinor: Long,
    val currency: String,
    val description: String,
    val bankCategory: String = "",   // category as given by the bank; empty if absent
    /** Merchant category code as the bank reported it; empty for formats that don't carry one. */
    val mcc: String = "",
)
