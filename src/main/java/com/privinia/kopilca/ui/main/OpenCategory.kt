package com.privinia.kopilca.ui.main

/** Открытая категория: ключ и её тип (доход/расход). */
data class OpenCategory(val key: String, val income: Boolean)
