package com.privinia.kopilca.data.bank

/** Ошибка разбора выписки (например, в файле не нашлось операций). */
class StatementError(message: String) : Exception(message)
