/*
 * Holds one ledger entry as a serializable record, with the amount as a Long count of minor units
 * and the dates kept as ISO strings. Default arguments give each new entry a fresh UUID, today's
 * date, the current timestamp and dirty set to true, and localDate parses the stored date string
 * again on every read.
 */
package com.privinia.kopilca.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.temporal.ChronoUnit
import java.util.UUID

/**
 * Одна запись учёта: доход или расход.
 *
 * [changedAt] — метка изменения,
 * [deleted] — мягкое удаление,
 * [dirty] — запись изменена локально.
 *
 * Сумма хранится только в [amountMinor] в минорных единицах (Long).
 */
@Serializable
data class Entry(
    val id: String = UUID.randomUUID().toString(),
    val kind: String = Kind.EXPENSE.key,
    @SerialName("amount_minor") val amountMinor: Long,
    val currency: String = "RUB",
    val category: String,
    val account: String = "bank",
    val position: String = "",
    val note: String = "",
    val date: String = LocalDate.now().toString(),
    @SerialName("changed_at") val changedAt: String = nowIso(),
    val deleted: Boolean = false,
    val dirty: Boolean = true,
) {
    /**
     * Any kind string other than the income key, including unknown ones, counts as not income.
     */
    val isIncome: Boolean get() = kind == Kind.INCOME.key

    /** Дата записи; при неразборчивой строке — сегодняшняя. */
    val localDate: LocalDate
        get() = runCatching { LocalDate.parse(date) }.getOrDefault(LocalDate.now())

    companion object {
        /** Текущая метка времени в ISO-8601 (с точностью до секунд и смещением). */
        fun nowIso(): String =
            OffsetDateTime.now().truncatedTo(ChronoUnit.SECONDS).toString()
    }
}
