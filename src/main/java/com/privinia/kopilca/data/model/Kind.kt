/*
 * Maps a stored key to EXPENSE or INCOME, and any unknown key falls back to EXPENSE.
 */
package com.privinia.kopilca.data.model

enum class Kind(val key: String) {
    EXPENSE("expense"), INCOME("income");

    companion object {
        fun of(key: String) = entries.firstOrNull { it.key == key } ?: EXPENSE
    }
}
