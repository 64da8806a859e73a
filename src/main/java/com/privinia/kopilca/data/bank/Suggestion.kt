package com.privinia.kopilca.data.bank

import java.time.LocalDate
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Одно предложение транзакции от сервера.
 */
@Serializable
data class Suggestion(
    val id: String,
    val date: String,                       // ISO-8601, yyyy-MM-dd
    @SerialName("amount_minor") val amountMinor: Long,
    val currency: String = "RUB",
    val merchant: String = "",
    val bank: String = "",
) {
    /** Дата операции; при неразборчивой строке — сегодняшняя дата. */
    val localDate: LocalDate
        get() = runCatching { LocalDate.parse(date) }.getOrDefault(LocalDate.now())

    /** Ключ категории, как её определяет [BankCategories] по операции. */
    val category: String get() = BankCategories.of(toBankOp())

    /** Преобразует предложение в BankOp. */
    fun toBankOp(): BankOp = BankOp(
        localDate,
        amountMinor,
        currency,
        merchant,
    )
}
