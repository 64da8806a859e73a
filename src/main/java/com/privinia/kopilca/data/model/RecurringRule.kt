package com.privinia.kopilca.data.model

import java.time.DayOfWeek
import java.time.LocalDate
import java.time.YearMonth
import java.time.temporal.TemporalAdjusters
import java.util.UUID

/**
 * Правило повтора записи. Повторы — обычные записи с детерминированным id
 * (см. [occurrenceId]), поэтому повторная сборка их не дублирует.
 * Каденс задаётся [period] и [anchorDate]; старая 12-польная форма без них
 * читается как MONTH (см. [decode]).
 */
data class RecurringRule(
    val id: String,
    val kind: String,
    val amountMinor: Long,
    val currency: String,
    val category: String,
    val day: Int,                     // день месяца 1..31; для WEEK — день недели 1..7
    val start: YearMonth,             // первый месяц, уже исполненный вручную; авто — с start+1
    val anchorId: String,             // id исходной записи = id первого цикла (см. [occurrenceId])
    val position: String = "",        // "" = без позиции
    val account: String = "bank",
    val note: String = "",
    val owner: String = "",
    val period: RepeatPeriod = RepeatPeriod.MONTH,
    val anchorDate: LocalDate = start.atDay(minOf(day, start.lengthOfMonth())),   // точка отсчёта недель/годов
) {
    /**
     * id записи цикла на дату [d]: первый цикл (дата [anchorDate], для MONTH —
     * месяц [start]) — это [anchorId], остальные — UUID от id правила и
     * месяца (MONTH) либо даты (WEEK, YEAR).
     */
    fun occurrenceId(d: LocalDate): String {
        if (d == anchorDate) return anchorId
        if (period == RepeatPeriod.MONTH && YearMonth.from(d) == start) return anchorId
        val key = if (period == RepeatPeriod.MONTH) "$id|${YearMonth.from(d)}" else "$id|$d"
        return UUID.nameUUIDFromBytes(key.toByteArray()).toString()
    }

    /** id записи цикла в месяце [m]. */
    fun occurrenceId(m: YearMonth): String = occurrenceId(dateIn(m))

    /** Дата цикла в месяце [month]; день обрезается до длины месяца. */
    fun dateIn(month: YearMonth): LocalDate {
        val day = minOf(day, month.lengthOfMonth())
        return month.atDay(day)
    }

    /** Запись принадлежит правилу, если её id — [anchorId] или id цикла на её дату. */
    fun owns(e: Entry): Boolean =
        e.id == anchorId || e.id == occurrenceId(e.localDate)

    /**
     * Наступившие до [today] включительно повторы (id и дата), строго после
     * первого, ручного цикла. WEEK ограничен 600 повторами.
     */
    fun due(today: LocalDate): List<Pair<String, LocalDate>> {
        val list = ArrayList<Pair<String, LocalDate>>()
        when (period) {
            RepeatPeriod.MONTH -> {
                var m = start.plusMonths(1)
                while (m <= YearMonth.from(today)) {
                    val d = dateIn(m)
                    if (!d.isAfter(today)) list.add(occurrenceId(d) to d)
                    m = m.plusMonths(1)
                }
            }
            RepeatPeriod.WEEK -> {
                var d = anchorDate.with(TemporalAdjusters.next(DayOfWeek.of(day.coerceIn(1, 7))))
                while (!d.isAfter(today) && list.size < 600) {
                    list.add(occurrenceId(d) to d); d = d.plusWeeks(1)
                }
            }
            RepeatPeriod.YEAR -> for (y in (anchorDate.year + 1)..today.year) {   // 29.02 в невисокосный год — 28.02
                val ym = YearMonth.of(y, anchorDate.monthValue)
                val d = ym.atDay(minOf(anchorDate.dayOfMonth, ym.lengthOfMonth()))
                if (!d.isAfter(today)) list.add(occurrenceId(d) to d)
            }
        }
        return list
    }

    /** Сборка записи повтора с id [occurrenceId] на дату [date]. */
    fun entry(occurrenceId: String, date: LocalDate): Entry = Entry(
        id = occurrenceId, kind = kind, amountMinor = amountMinor, currency = currency,
        category = category, account = account, position = position, note = note,
        date = date.toString(),
    )

    companion object {
        fun encode(r: RecurringRule): String = listOf(
            r.id, r.kind, r.amountMinor, r.currency, r.category, r.day, r.start, r.anchorId,
            r.position, r.account, r.owner, r.note.replace("|", " "),
            r.period.key, r.anchorDate,   // хвост; старый 12-польный формат тоже читается (см. decode)
        ).joinToString("|")

        fun decode(raw: String): RecurringRule? {   // null при ошибке разбора
            val p = raw.split('|')
            if (p.size != 12 && p.size != 14) return null
            return runCatching {
                RecurringRule(
                    id = p[0], kind = p[1], amountMinor = p[2].toLong().takeIf { it in 1..Money.MAX_MINOR }!!,
                    currency = p[3], category = p[4], day = p[5].toInt().coerceIn(1, 31),
                    start = YearMonth.parse(p[6]), anchorId = p[7], position = p[8], account = p[9],
                    note = p[11], owner = p[10],   // 12 полей: period = MONTH по умолчанию
                ).let { r ->
                    if (p.size == 12) r
                    else r.copy(period = RepeatPeriod.of(p[12]) ?: RepeatPeriod.MONTH, anchorDate = LocalDate.parse(p[13]))
                }
            }.getOrNull()
        }

        fun from(e: Entry, owner: String, period: RepeatPeriod = RepeatPeriod.MONTH, day: Int = e.localDate.dayOfMonth): RecurringRule = RecurringRule(
            id = UUID.randomUUID().toString(),
            kind = e.kind, amountMinor = e.amountMinor, currency = e.currency, category = e.category,
            day = day, start = YearMonth.from(e.localDate), anchorId = e.id,
            position = e.position, account = e.account, note = e.note, owner = owner,
            period = period, anchorDate = e.localDate,
        )
    }
}
