/*
 * Turns text lines already extracted from a bank PDF statement into BankOp records, returned
 * inside a ParsedStatement. parse counts the lines that match the Sber row pattern and the lines
 * that match either T-Bank pattern, then hands the whole list to one bank parser. Each parser
 * works in two passes. The first collects raw rows and attaches continuation lines to the latest
 * row; the second converts dates and amounts and skips rows that fail to convert or are zero. Both
 * parsers set the sign of each amount through isIncome, which needs every raw amount string, and
 * both throw StatementError when no row matched.
 */
package com.privinia.kopilca.data.bank

import com.privinia.kopilca.data.model.Lang

/**
 * Парсер выписок из PDF. Авто-определение банка по формату строк таблицы.
 *
 * Поддержка: Сбербанк, Т-Банк.
 *
 * Принимает список строк, уже извлечённых из PDF.
 *
 * Диспетчеризация простая: считаем, сколько строк совпало с шаблоном Сбера,
 * и сколько — с шаблоном Т-Банка, побеждает тот, кого больше (при равенстве —
 * Сбер). Если операций не нашлось — пробрасываем StatementError с подсказкой
 * использовать CSV.
 */
object PdfStatement {

    /**
     * Sber money: an optional plus, hyphen, minus sign or en dash, then digit groups split by a
     * space, NBSP or narrow NBSP, then a comma and exactly two decimals, e.g. "-6 885,00" or "+57
     * 000,00".
     */
    private const val MONEY = "[+\\-\u2212\u2013]?\\s?\\d{1,3}(?:[ \\u00A0\\u202F]\\d{3})*,\\d{2}"
    /**
     * Accepts both two- and four-digit years, so "01.02.24" and "01.02.2024" both match.
     */
    private const val T_DATE = "\\d{2}\\.\\d{2}\\.\\d{2}(?:\\d{2})?"
    /**
     * Unlike MONEY, this allows '.' as the decimal separator and a trailing currency marker, so "1
     * 200.50 RUB" matches.
     */
    private const val T_MONEY = "[+\\-\u2212\u2013]?\\s?\\d{1,3}(?:[ \\u00A0\\u202F]\\d{3})*[.,]\\d{2}\\s?" +
        "(?:\u20bd|RUB|\u0440\u0443\u0431\\.?|[$\u20ac\u00a5\u20b8])?"

    fun parse(lines: List<String>): ParsedStatement {
        // Т-Банк: даты dd.mm.yy или dd.mm.yyyy, Сбер: dd.mm.yyyy.
        val sber = lines.count { OP.matches(it.trim()) }
        val tbank = lines.count {
            T_OP.matches(it.trim()) || T_OP2.matches(it.trim())
        }
        // Ties, including zero matches on both sides, go to parseSber, so an unrecognised file
        // gets its error from the Sber branch.
        return if (tbank > sber) parseTbank(lines) else parseSber(lines)
    }

    // ── Сбербанк ────────────────────────────────────────────────────────────
    //   дд.мм.гггг [чч:мм] <категория> <сумма> [<баланс>] [₽|RUB|RUR|руб.]
    // где <сумма> = '-6 885,00' (списание) или '+57 000,00' (доход).

    private val OP = Regex(
        "^(\\d{2}\\.\\d{2}\\.\\d{4})" +
        "(?:\\s+(\\d{2}:\\d{2}))?" +
        "\\s+(.*?)\\s*" +
        "(" + MONEY + ")" +
        "(?:\\s+(" + MONEY + "))?" +
        "(?:\\s*(?:\u20bd|RUB|RUR|\u0440\u0443\u0431\\.?))?$",
    )

    /**
     * Matches a leading token of eight or more letters, digits or underscores that holds at least
     * one digit and one Latin letter, followed by whitespace; "A1B2C3D4 Transfers" becomes
     * "Transfers".
     */
    private val DOC_CODE = Regex("^(?=\\S*\\d)(?=\\S*[A-Za-z])[A-Za-z0-9_]{8,}\\s+")
    private val DETAIL_START = Regex("^\\d{2}\\.\\d{2}\\.\\d{4}\\s+")
    /**
     * Matches a fixed trailing phrase, optionally followed by a word and a masked number such as
     * "*1234", at the end of the detail text; it is removed so only the merchant text remains.
     */
    private val CARD = Regex(
        "\\.?\\s*\u041e\u043f\u0435\u0440\u0430\u0446\u0438\u044f \u043f\u043e" +
        "(?:\\s+(?:\u043a\u0430\u0440\u0442\u0435|\u0441\u0447\u0451\u0442\u0443|\u0441\u0447\u0435\u0442\u0443))?" +
        "(?:\\s*\\*+\\d{4})?\\.?\\s*$",
        RegexOption.IGNORE_CASE,
    )

    private fun parseSber(lines: List<String>): ParsedStatement {
        // detail is a var because it is filled in later by the first qualifying line after the
        // row.
        data class Raw(
            val date: String,
            val category: String,
            val amount: String,
            val balance: String,
            var detail: String,   // детали операции из следующей строки
        )

        val raws = mutableListOf<Raw>()
        for (line in lines) {
            val m = OP.find(line.trim())
            if (m != null) {
                raws += Raw(
                    date = m.groupValues[1],
                    category = m.groupValues[3].trim(),
                    amount = m.groupValues[4],
                    balance = m.groupValues[5],
                    detail = "",
                )
                continue
            }
            // продолжение предыдущей операции — строка с деталями
            val prev = raws.lastOrNull() ?: continue
            /**
             * Only the first date-led line after a row becomes its detail. Lines that also end
             * with an amount were already taken as new rows by OP above.
             */
            if (prev.detail.isNotEmpty() || !DETAIL_START.containsMatchIn(line)) continue
            /**
             * Strips the leading date and then a leading run of four or more digits, so
             * "05.03.2024 123456 SHOP" leaves "SHOP".
             */
            prev.detail = DETAIL_START.replaceFirst(line, "")
                .replaceFirst(Regex("^\\d{4,}\\s+"), "")
        }

        if (raws.isEmpty()) {
            throw StatementError(
                Lang.t(
                    "В PDF не нашлось операций. Пока поддерживаются выписки " +
                    "Сбера и Т-Банка; для других банков загрузите CSV.",
                    "No transactions found in the PDF. Sber and T-Bank " +
                    "statements are supported for now; for other banks, use " +
                    "a CSV export.",
                )
            )
        }

        // знак неподписанных сумм определяется по всему файлу (см. isIncome)
        val amounts = raws.map { it.amount }
        val ops = mutableListOf<BankOp>()
        // пропущенные строки — без даты или с неразобранной/нулевой суммой
        var skipped = 0
        for (r in raws) {
            val date = StatementParser.parseDate(r.date)
            val absAmount = absAmount(r.amount)
            if (date == null || absAmount == null || absAmount == 0L) {
                skipped++; continue
            }
            // Runs of whitespace are collapsed and the text is cut to 200 characters; a detail
            // that held only the card phrase ends up empty.
            val detail = r.detail.replace(CARD, "").replace(Regex("\\s+"), " ")
                .trim().take(200)
            val category = DOC_CODE.replaceFirst(r.category, "")
            var desc = category
            // A non-empty detail replaces the description, but category still goes to BankOp with
            // only the leading code removed.
            if (detail.isNotEmpty()) desc = detail
            val isIncome = isIncome(r.amount, amounts)
            ops += BankOp(date, if (isIncome) absAmount else -absAmount, "RUB", desc, category)
        }
        return ParsedStatement(ops, skipped)
    }

    // ── Т-Банк ──────────────────────────────────────────────────────────────
    //   dd.mm.yy[yy] [чч:мм] dd.mm.yy[yy] <описание> <сумма> <сумма>
    // или
    //   dd.mm.yy[yy] dd.mm.yy[yy] <сумма> <сумма> <описание> [4 цифры карты]
    // В качестве суммы операции берётся вторая из сумм; дробная часть
    // отделяется '.' или ','. Описание бывает перенесено на соседние строки.

    private val T_OP = Regex(
        "^(\\d{2}\\.\\d{2}\\.\\d{2}(?:\\d{2})?)" +
        "(?:\\s+\\d{2}:\\d{2})?" +
        "\\s+\\d{2}\\.\\d{2}\\.\\d{2}(?:\\d{2})?" +
        "\\s+(.+?)" +
        "\\s+([+\\-\u2212\u2013]?\\s?\\d{1,3}(?:[ \\u00A0\\u202F]\\d{3})*[.,]\\d{2}\\s?" +
        "(?:\u20bd|RUB|\u0440\u0443\u0431\\.?|[$\u20ac\u00a5\u20b8])?)" +
        "\\s+([+\\-\u2212\u2013]?\\s?\\d{1,3}(?:[ \\u00A0\\u202F]\\d{3})*[.,]\\d{2}\\s?" +
        "(?:\u20bd|RUB|\u0440\u0443\u0431\\.?|[$\u20ac\u00a5\u20b8])?)$",
    )

    private val T_PAY = Regex("^\u041e\u043f\u043b\u0430\u0442\u0430 \u0432\\s+", RegexOption.IGNORE_CASE)
    private val T_OP2 = Regex(
        "^(" + T_DATE + ")" +
        "\\s+" + T_DATE +
        "\\s+(" + T_MONEY + ")" +
        "\\s+(" + T_MONEY + ")" +
        "\\s+(.+)$",
    )
    /**
     * A line made of two times such as "12:30 12:31 SHOP" follows a T-Bank row; the text after the
     * times continues the description.
     */
    private val T_TIMES = Regex("^\\d{2}:\\d{2}\\s+\\d{2}:\\d{2}\\s*")
    /**
     * Drops a trailing four-digit card number from a T_OP2 description.
     */
    private val T_CARD = Regex("\\s+\\d{4}$")

    private fun parseTbank(lines: List<String>): ParsedStatement {
        data class Raw(
            val date: String,
            var description: String,
            val amount: String,
            var wrapped: Boolean = false,   // текст перенесён с соседних строк
        )

        val raws = mutableListOf<Raw>()
        // afterOp is true only for the line right after a matched row. pending counts how many
        // more short lines may still be appended after a times line.
        var afterOp = false
        var pending = 0
        for (line in lines) {
            val lt = line.trim()
            val m = T_OP.find(lt)
            if (m != null) {
                // Group 4 is the second amount of the row. The first amount, group 3, is not used.
                raws += Raw(m.groupValues[1], m.groupValues[2], m.groupValues[4])
                afterOp = true
                continue
            }
            val m2 = T_OP2.find(lt)
            if (m2 != null) {
                // In T_OP2 the amounts come before the description, so here the second amount is
                // group 3 and the description is group 4.
                raws += Raw(m2.groupValues[1], m2.groupValues[4].replace(T_CARD, ""),
                    m2.groupValues[3])
                afterOp = true
                continue
            }
            // строка сразу после операции начинается с двух времён
            // "чч:мм чч:мм" — остаток относится к описанию
            if (afterOp && T_TIMES.containsMatchIn(lt)) {
                val rest = T_TIMES.replaceFirst(lt, "")
                // raws.last() cannot fail here because afterOp is set only after a row is added.
                val last = raws.last()
                if (rest.isNotEmpty()) last.description = last.description + " " + rest
                last.wrapped = true
                afterOp = false
                pending = 2
                // This continue keeps pending at 2, while afterOp is already false, so the next
                // lines go to the pending branch.
                continue
            }
            // до двух коротких строк после строки с временами — продолжение описания
            if (pending > 0 && raws.isNotEmpty() && lt.isNotEmpty() &&
                lt.length <= 60 && !Regex("\\d[.,]\\d{2}\\b").containsMatchIn(lt)
            ) {
                // A line counts as text only if it has 60 characters or fewer and nothing like
                // "5.00" or "3,99". A blank or longer line falls through and resets both flags.
                val last = raws.last()
                last.description = last.description + " " + lt
                pending--
                continue
            }
            // короткая строка сразу после операции — перенос описания
            val last = raws.lastOrNull()
            // A row gets only one wrap this way, and only when no times line has already marked it
            // as wrapped.
            if (afterOp && last != null && !last.wrapped &&
                lt.length <= 60 && !Regex("\\d[.,]\\d{2}\\b").containsMatchIn(lt)
            ) {
                last.description = last.description + " " + lt
                last.wrapped = true
            }
            // Any line that is not consumed above ends both kinds of continuation.
            afterOp = false
            pending = 0
        }

        if (raws.isEmpty()) {
            throw StatementError(
                Lang.t(
                    "В PDF не нашлось операций. Пока поддерживаются выписки " +
                    "Сбера и Т-Банка; для других банков загрузите CSV.",
                    "No transactions found in the PDF. Sber and T-Bank " +
                    "statements are supported for now; for other banks, use " +
                    "a CSV export.",
                )
            )
        }

        val amounts = raws.map { it.amount }
        val ops = mutableListOf<BankOp>()
        // пропущенные строки — без даты или с неразобранной/нулевой суммой
        var skipped = 0
        for (r in raws) {
            val date = StatementParser.parseDate(r.date)
            // Like the Sber branch, a zero or unparsable amount is counted in skipped, not dropped
            // silently.
            val absAmount = absAmount(r.amount)
            if (date == null || absAmount == null || absAmount == 0L) {
                skipped++; continue
            }
            // Removes a fixed leading phrase from the start of the description before the
            // whitespace is collapsed.
            val desc = r.description.replace(T_PAY, "").replace(Regex("\\s+"), " ")
                .trim().take(200)
            // Every T-Bank operation is recorded as RUB, even when T_MONEY matched another
            // currency sign.
            val currency = "RUB"
            ops += BankOp(
                date = date,
                amountMinor = if (isIncome(r.amount, amounts)) absAmount else -absAmount,
                currency = currency,
                description = desc,
            )
        }
        return ParsedStatement(ops, skipped)
    }

    // ── общие хелперы ───────────────────────────────────────────────────────

    /** Модуль суммы: без знака и обозначения валюты. */
    private fun absAmount(raw: String): Long? = StatementParser.parseAmount(
        raw.replace(Regex("[\u20bd$\u20ac\u00a5\u20b8]|RUB|RUR|\u0440\u0443\u0431\\.?"), "")
            .trim().trimStart('+', '-', '\u2212', '\u2013', ' ')
    )

    /**
     * Доход ли операция. Явный знак решает сам: '+' — доход, '-' — расход.
     * Для суммы без знака смотрим на весь файл: если где-то есть '+', то
     * неподписанные суммы — расходы; если есть только '-', то — доходы.
     */
    private fun isIncome(amount: String, all: List<String>): Boolean {
        val first = amount.trimStart().firstOrNull()
        if (first == '+') return true
        if (first == '-' || first == '\u2212' || first == '\u2013') return false
        // Example: for ["1 000,00", "+500,00"] the unsigned 1 000,00 is an expense. For
        // ["-100,00", "200,00"] the unsigned 200,00 is income. With no signs anywhere, every
        // amount is an expense.
        return if (all.any { it.trimStart().startsWith("+") }) false
        else all.any { it.trimStart().firstOrNull()?.let { c ->
            c == '-' || c == '\u2212' || c == '\u2013'
        } == true }
    }
}
