/*
 * Reads quick-entry text ("такси 450, кофе 250 вчера") into partly filled QuickEntry values: the
 * first number is the amount, a leading "+" or an income category word makes it income, a word
 * matching a category title or key gives the category, "вчера"/"yesterday" and dd.MM give the date,
 * and what is left is the note. Records are split by lines, ';' or commas not inside a number.
 */
package com.privinia.kopilca.data.model

import java.time.LocalDate

object QuickEntryParser {
    private val SPLIT = Regex("[\\n;]|,(?!\\d)")
    private val DATE = Regex("(?<![\\d.,])(\\d{1,2})\\.(\\d{1,2})(?:\\.(\\d{2,4}))?(?![\\d.,])")
    /** Сумма: «+» впереди — доход; «₽», «р», «руб» после неё отбрасываются. */
    private val AMOUNT = Regex("(\\+\\s*)?(?<![\\d.,])(\\d+(?:[.,]\\d{1,2})?)(?![\\d.,])\\s*(?:₽|руб\\.?|р\\.?)?(?!\\p{L})")
    private val DAYS = mapOf(
        "сегодня" to 0L, "today" to 0L, "вчера" to 1L, "yesterday" to 1L, "позавчера" to 2L,
    )

    /** По записи на строку (или через запятую), пустые куски пропускаются. */
    fun parseMany(text: String): List<QuickEntry> =
        text.split(SPLIT).filter { it.isNotBlank() }.map(::parse)

    fun parse(text: String): QuickEntry {
        var rest = " $text "
        val today = LocalDate.now()
        var date: LocalDate? = null
        DATE.find(rest)?.let { m ->
            val (d, mo, y) = m.destructured
            val year = y.toIntOrNull()?.let { if (it < 100) 2000 + it else it } ?: today.year
            date = runCatching { LocalDate.of(year, mo.toInt(), d.toInt()) }.getOrNull()
            if (date != null) rest = rest.removeRange(m.range)
        }
        val amount = AMOUNT.find(rest)
        amount?.let { rest = rest.removeRange(it.range) }
        val words = rest.lowercase().split(Regex("[^\\p{L}]+")).filter { it.isNotEmpty() }
        words.firstNotNullOfOrNull { DAYS[it] }?.let { back ->
            date = today.minusDays(back)
            rest = rest.replace(Regex("(?iu)(?<!\\p{L})(${DAYS.keys.joinToString("|")})(?!\\p{L})"), " ")
        }
        val plus = amount?.groupValues?.get(1)?.isNotEmpty() == true
        val note = rest.trim().replace(Regex("\\s+"), " ")
        val category = match(words, if (plus) listOf(Kind.INCOME) else listOf(Kind.EXPENSE, Kind.INCOME))
            ?: LearnedCategories.of(note, if (plus) Kind.INCOME else null)?.let { Categories.byKey(it) }
        return QuickEntry(
            amountMinor = amount?.let { Money.parse(it.groupValues[2]) },
            kind = if (plus) Kind.INCOME else category?.kind,
            category = category?.key,
            date = date,
            note = note,
        )
    }

    /**
     * Первая категория (с подкатегориями), чьё слово названия совпадает со словом текста по первым
     * четырём буквам (короткие — целиком), либо чей ключ равен слову.
     */
    private fun match(words: List<String>, kinds: List<Kind>): Category? =
        kinds.flatMap { k -> Categories.of(k).flatMap { Categories.subsOf(it.key) + it } }
            .firstOrNull { c ->
                val titleWords = c.title.lowercase().split(Regex("[^\\p{L}]+")).filter { it.length >= 3 }
                words.any { w -> w == c.key || w.length >= 3 && titleWords.any { same(it, w) } }
            }

    private fun same(a: String, b: String): Boolean =
        if (a.length < 4 || b.length < 4) a == b else a.take(4) == b.take(4)
}
