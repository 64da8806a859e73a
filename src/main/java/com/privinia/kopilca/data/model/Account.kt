package com.privinia.kopilca.data.model

/** Один классификационный раздел: ключ, эмодзи и подпись на текущем языке. */
data class Account(val key: String, val emoji: String, val title: String)
