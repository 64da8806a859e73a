package com.privinia.kopilca.ui.main

import java.time.LocalDate

/** One chart point. [label] is display text; [balanceMinor] is the balance at
 *  [end]; [changeMinor] defaults to 0. */
data class ChartPoint(
    val label: String,
    val end: LocalDate,
    val balanceMinor: Long,
    val changeMinor: Long = 0L,
)
