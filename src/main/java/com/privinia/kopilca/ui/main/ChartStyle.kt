/*
 * Round-trips a chart's bar-or-line choice and period through a "type:period" key string.
 */
package com.privinia.kopilca.ui.main

data class ChartStyle(val bars: Boolean = false, val period: ChartPeriod = ChartPeriod.MONTH) {
    val key: String get() = "${if (bars) "bars" else "line"}:${period.key}"

    companion object {
        fun of(key: String?): ChartStyle {
            val (type, per) = (key ?: "").split(":").let {
                Pair(it.getOrElse(0) { "" }, it.getOrNull(1))
            }
            // Anything but "bars", even a null or empty key, parses as a line chart.
            return ChartStyle(type == "bars", ChartPeriod.of(per))
        }
    }
}
