/*
 * Holds a process-wide switch between English and Russian and formats dates with patterns and a
 * locale chosen from it. Every formatter reads en at call time, so apply has to run before text is
 * rendered.
 */
package com.privinia.kopilca.data.model

import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.time.format.TextStyle
import java.util.Locale

/**
 * Язык отображения данных. Статические строки UI — в паре RU/EN через [t].
 */
object Lang {
    @Volatile
    var en: Boolean = Locale.getDefault().language != "ru"

    /**
     * Any setting other than "en" or "ru" follows the device language, the same way the initial
     * value does.
     */
    fun apply(setting: String) {
        en = when (setting) {
            "en" -> true
            "ru" -> false
            else -> Locale.getDefault().language != "ru"
        }
    }

    fun t(ru: String, en: String): String = if (this.en) en else ru

    val locale: Locale get() = if (en) Locale.ENGLISH else Locale.forLanguageTag("ru")

    fun dayMonth(date: LocalDate, short: Boolean = false): String {
        val p = if (short) t("d MMM", "MMM d") else t("d MMMM", "MMMM d")
        // Strips any dots the locale puts into abbreviated month names.
        return date.format(DateTimeFormatter.ofPattern(p, locale)).replace(".", "")
    }

    fun dayMonthYear(date: LocalDate): String =
        date.format(DateTimeFormatter.ofPattern(t("d MMMM yyyy", "MMMM d, yyyy"), locale))

    fun dayTitle(date: LocalDate): String {
        val dow = date.dayOfWeek.getDisplayName(TextStyle.SHORT, locale)
        val d = dayMonth(date)
        return if (en) "$dow, $d" else "$d, $dow"
    }
}
