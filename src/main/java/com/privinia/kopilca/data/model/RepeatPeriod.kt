package com.privinia.kopilca.data.model

/**
 * Каденс правила повтора. [key] хранится в строке правила; неизвестный ключ
 * читается как [MONTH] (см. [RecurringRule.Companion.decode]).
 */
enum class RepeatPeriod(val key: String) {
    WEEK(""), MONTH("month"), YEAR("year");

    companion object {
        fun of(key: String): RepeatPeriod? = entries.firstOrNull { it.key == key }
    }
}
