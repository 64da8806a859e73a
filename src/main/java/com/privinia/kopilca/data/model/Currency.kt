/*
 * Value type pairing a currency code with its display symbol and title.
 */
package com.privinia.kopilca.data.model

data class Currency(val code: String, val symbol: String, val title: String)
