/*
 * Lists the chart's day, month and year periods, each with a string key that maps back to its
 * period.
 */
package com.privinia.kopilca.ui.main

/** Chart period; [Companion.of] maps a [key] back, falling back to MONTH. */
enum class ChartPeriod(val key: String) {
    DAY("day"),
    MONTH("month"),
    YEAR("year");

    companion object {
        /**
         * A null or unknown key, such as "week", resolves to MONTH.
         */
        fun of(key: String?): ChartPeriod = entries.firstOrNull { it.key == key } ?: MONTH
    }
}
