/*
 * Converts between amounts in minor units and the text the user sees or types, using Lang for
 * separators and unit suffixes and Currencies for the symbol. parse turns user input into minor
 * units and format gives the full amount. short and compact abbreviate large sums, and toInput
 * renders a value back for editing.
 */
package com.privinia.kopilca.data.model

import kotlin.math.abs

/**
 * Denominations in storage are minor units (copecks) — Long, never floats.
 * Вывод — под локаль интерфейса (RU ',' / EN '.'); символ валюты —
 * префиксом в EN ("$1,234.50") или суффиксом в RU ("1 234,50 ₽").
 */
object Money {
    /** Upper bound for amounts: 10^13 minor units. */
    const val MAX_MINOR = 10_000_000_000_000L

    @Volatile
    var currency: String = "RUB"

    fun symbol(code: String = currency): String = Currencies.byCode(code).symbol

    private const val NBSP = "\u00A0"
    private val GROUP get() = if (Lang.en) "," else NBSP
    private val DECIMAL get() = if (Lang.en) "." else ","
    private val THOUSAND get() = if (Lang.en) "k" else "к"
    private val MILLION get() = if (Lang.en) "M" else "м"
    private val MILLION_LONG get() = if (Lang.en) "M" else "${NBSP}млн"

    /** Символы, которые в EN ставятся перед суммой; остальные — после неё
     *  через неразрывный пробел. */
    private val PREFIX_SYMBOLS = setOf("$", "€", "£", "¥")

    fun parse(text: String): Long? {
        val s = text.replace(" ", "").replace(NBSP, "").trim()
        // When both separators are present, the comma is a grouping mark and is dropped ("1,234.5"
        // → "1234.5"). Otherwise a comma is the decimal mark ("12,5" → "12.5").
        val t = s.replace(",", if (s.contains('.') && s.contains(',')) "" else ".")
        if (t.isEmpty() || !t.matches(Regex("^\\d{1,13}(\\.\\d{0,2})?$"))) return null
        val parts = t.split(".")
        val whole = parts[0].toLong()
        // A single fractional digit is padded to two, so "12.5" gives 50 and a total of 1250 minor
        // units.
        val frac = parts.getOrNull(1)?.padEnd(2, '0')?.toLong() ?: 0L
        val minor = whole * 100 + frac
        // Zero is rejected, and so is anything above MAX_MINOR, which thirteen whole digits can
        // exceed.
        return if (minor in 1..MAX_MINOR) minor else null
    }

    fun format(minor: Long, signed: Boolean = false, currency: String = this.currency): String {
        val sign = when {
            signed && minor != 0L -> if (minor > 0) "+" else "−"
            minor < 0 -> "−"
            else -> ""
        }
        val a = abs(minor)
        // Groups digits in threes from the right by reversing, chunking and reversing back:
        // 1234567 → "1,234,567".
        var rub = (a / 100).toString().reversed().chunked(3).joinToString(GROUP).reversed()
        val copecks = a % 100
        if (copecks != 0L) rub += DECIMAL + copecks.toString().padStart(2, '0')
        return withSymbol(sign, rub, currency)
    }

    private fun withSymbol(sign: String, body: String, currency: String): String {
        val s = symbol(currency)
        return if (Lang.en && s in PREFIX_SYMBOLS) "$sign$s$body" else "$sign$body$NBSP$s"
    }

    /** Sums of a million and above in millions: 1 234 567 ₽ → "1,23 млн ₽". */
    fun short(minor: Long, currency: String = this.currency): String {
        val a = abs(minor)
        if (a < 1_000_000 * 100) return format(minor, currency = currency)
        val sign = if (minor < 0) "−" else ""
        // Rounds to hundredths of a million. For example, 123456700 + 500000 = 123956700, and
        // dividing by 10^6 gives 123, shown as 1.23 (1,23 in RU).
        val rub = (a + 500_000) / 1_000_000
        val whole = (rub / 100).toString().reversed().chunked(3).joinToString(GROUP).reversed()
        val frac = (rub % 100).toString().padStart(2, '0').trimEnd('0')
        return withSymbol(sign, whole + (if (frac.isNotEmpty()) DECIMAL + frac else "") + MILLION_LONG, currency)
    }

    /** Compact for tight cells, with sign: 15000000 → "+150k". */
    fun compact(minor: Long): String {
        val sign = if (minor > 0) "+" else if (minor < 0) "−" else ""
        // Rounds to whole units. For example, 15000000 → 150000, then (150000 + 500) / 1000 = 150
        // gives "150k".
        val rub = (abs(minor) + 50) / 100
        val core = when {
            rub < 10_000 -> rub.toString().reversed().chunked(3).joinToString(GROUP).reversed()
            rub < 100_000 -> tenths(rub, 1_000) + THOUSAND
            rub < 1_000_000 -> ((rub + 500) / 1000).toString() + THOUSAND
            rub < 100_000_000 -> tenths(rub, 1_000_000) + MILLION
            else -> ((rub + 500_000) / 1_000_000).toString() + MILLION
        }
        // An amount under 50 minor units rounds to zero and is shown without a sign.
        return if (core == "0") "0" else sign + core
    }

    private fun tenths(rub: Long, unit: Long): String {
        // Rounds to one decimal of unit. For example, 12345 with unit 1000 gives (123450 + 500) /
        // 1000 = 123, shown as 12.3.
        val tenth = (rub * 10 + unit / 2) / unit
        val w = tenth / 10
        val d = tenth % 10
        return if (d == 0L) w.toString() else "$w$DECIMAL$d"
    }

    fun toInput(minor: Long): String {
        val c = minor % 100
        return if (c == 0L) (minor / 100).toString() else (minor / 100).toString() + DECIMAL + c.toString().padStart(2, '0')
    }
}
