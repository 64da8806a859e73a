/*
 * Holds a statement's bank and account tail; for example, an empty bank with account 1234 gives
 * the title "··1234".
 */
package com.privinia.kopilca.data.bank

// Откуда выгружена выписка: банк и последние цифры счёта/карты.
data class StatementSource(val bank: String = "", val account: String = "") {
    val title: String get() = listOf(bank, if (account.isEmpty()) "" else "··$account").filter { it.isNotEmpty() }.joinToString(" ")
}
