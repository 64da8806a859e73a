/*
 * Turns raw statement bytes into a ParsedStatement of BankOp rows. parse rejects oversized input
 * and sends PDF bytes to PdfText and PdfStatement. Otherwise it decodes the text, tries early
 * lines as a header with a separator guessed per line, and maps that header to column indices
 * through Columns.find. parseRows then reads each later row with splitCsv and keeps only rows with
 * a date and a non-zero amount whose status is not a failed one. The source is detected from all
 * PDF lines, or from the CSV lines up to and including the header.
 */
package com.privinia.kopilca.data.bank

import com.privinia.kopilca.data.model.Lang
import java.nio.ByteBuffer
import java.nio.charset.CharacterCodingException
import java.nio.charset.Charset
import java.nio.charset.CodingErrorAction
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlin.math.abs

/**
 * Разбор банковской выписки: CSV-выгрузка или PDF.
 * Несостоявшиеся операции пропускаются; суммы в минорных единицах.
 * Шапка CSV находится по ключевым колонкам в первых 30 строках файла.
 */
object StatementParser {

    /** Разбирает PDF или CSV; источники определяются по тексту PDF или по строкам CSV до шапки включительно. */
    fun parse(bytes: ByteArray): ParsedStatement {
        // The size limit is checked before any decoding, so an oversized file fails at once with a
        // bilingual message from Lang.t; MAX_BYTES is 10 * 1024 * 1024 = 10485760 bytes.
        if (bytes.size > MAX_BYTES) {
            throw StatementError(
                Lang.t(
                    "Файл больше 10 МБ — выгрузите выписку за меньший период",
                    "The file is larger than 10 MB — export a statement for a shorter period",
                ),
            )
        }

        if (PdfText.isPdf(bytes)) {
            val pdfLines = PdfText.lines(bytes)
            // The PDF result keeps its own operations and skipped count; only its source is
            // replaced with detection over every extracted line.
            return PdfStatement.parse(pdfLines).copy(source = StatementSources.detect(pdfLines))
        }

        // Windows and old Mac line endings become \n, and blank entries are dropped so they never
        // count toward the header search or the skipped total.
        val lines = decode(bytes).replace("\r\n", "\n").replace('\r', '\n')
            .split(*charArrayOf()).filter { it.isNotBlank() }
        // Only the first 30 non-blank lines are tried as a header, each with its own separator
        // guess. The first line that Columns.find accepts wins, and every line after it is treated
        // as a data row.
        for ((i, line) in lines.take(30).withIndex()) {
            val sep = separator(line)
            val header = splitCsv(line, sep).map { it.trim().lowercase() }
            val columns = Columns.find(header) ?: continue
            return parseRows(lines.drop(i + 1), sep, columns)
                .copy(source = StatementSources.detect(lines.take(i + 1)))
        }
        // Reached when none of the first 30 lines yields a date column together with an amount
        // source.
        throw StatementError(
            Lang.t(
                "В файле не найдены колонки с датой и суммой. Нужна выписка в формате CSV.",
                "Couldn’t find date and amount columns in the file. Please use a CSV statement.",
            ),
        )
    }

    /**
     * Rows are split with the header's separator, so field positions line up with the indices in
     * c.
     */
    private fun parseRows(rows: List<String>, sep: Char, c: Columns): ParsedStatement {
        val out = ArrayList<BankOp>()
        var skipped = 0
        for (row in rows) {
            val f = splitCsv(row, sep)
            val status = f.valueAt(c.status).lowercase()
            // A row is processed unless its lowercased status contains one of the FAILED
            // substrings; an empty status never counts as failed.
            if ((status.isNotEmpty() && FAILED.any { status.contains(it) }).not()) {
                val date = parseDate(f.valueAt(c.date))
                // With one amount column that value is used directly. Otherwise the credit and
                // debit magnitudes are combined as credit - debit. For example, income 1500,00
                // with an empty expense gives 150000 - 0 = 150000, and expense 250.5 gives 0 -
                // 25050 = -25050. When both are missing or zero, the amount is null.
                val amount = if (c.amount >= 0) {
                    parseAmount(f.valueAt(c.amount))
                } else {
                    val credit = parseAmount(f.valueAt(c.income)).let { if (it != null) abs(it) else 0L }
                    val debit = parseAmount(f.valueAt(c.expense)).let { if (it != null) abs(it) else 0L }
                    if (credit == 0L && debit == 0L) null else credit - debit
                }
                // Rows without a parsable date, or whose amount is null or exactly zero, fall
                // through to the skipped counter.
                if (date != null && amount != null && amount != 0L) {
                    val currency = f.valueAt(c.currency).uppercase()
                        .takeIf { it !in setOf("", "", "", "", "", "") && it.matches(Regex("")) }
                        ?: ""
                    // Description and category pass through clean and are cut to 200 characters;
                    // mcc keeps at most the first 4 characters of its field.
                    out += BankOp(
                        date = date,
                        amountMinor = amount,
                        currency = currency,
                        description = f.valueAt(c.description).clean(),
                        bankCategory = f.valueAt(c.category).clean(),
                        mcc = f.valueAt(c.mcc).take(4),
                    )
                    // Skips the skipped++ below, so each row counts either as an operation or as
                    // skipped, never both.
                    continue
                }
            }
            skipped++
        }
        // An empty result is an error rather than an empty statement, even when rows existed but
        // were all skipped.
        if (out.isEmpty()) {
            throw StatementError(
                Lang.t(
                    "В файле не нашлось операций с датой и суммой",
                    "No transactions with a date and amount found in the file",
                ),
            )
        }
        // The skipped count covers only rows after the header line.
        return ParsedStatement(out, skipped)
    }

    /**
     * Any index outside the row, including -1 for a column the header lacks, gives an empty
     * string; present values are trimmed.
     */
    private fun List<String>.valueAt(i: Int): String = if (i in indices) this[i].trim() else ""

    const val MAX_BYTES = 10 * 1024 * 1024

    /** Подстроки статуса несостоявшейся операции (статус сравнивается в нижнем регистре). */
    private val FAILED = listOf(
        "failed", "declined", "rejected", "canceled", "cancelled",
        "", "", "", "", "не выполн",
    )

    /**
     * Patterns are tried in list order and the first that parses wins, so a date that fits several
     * patterns follows the earlier one.
     */
    private val DATE_FORMATS = listOf("dd.MM.yyyy", "", "yyyy-MM-dd", "dd/MM/yyyy", "dd-MM-yyyy")
        .map { DateTimeFormatter.ofPattern(it) }

    /**
     * A UTF-8 byte order mark is removed so it cannot end up in the first header cell. Decoding is
     * strict: a malformed or unmappable sequence throws CharacterCodingException, and the whole
     * file is then reread as windows-1251.
     */
    private fun decode(bytes: ByteArray): String {
        val stripped = if (bytes.size >= 3 && bytes[0] == 0xEF.toByte() && bytes[1] == 0xBB.toByte() && bytes[2] == 0xBF.toByte()) {
            bytes.copyOfRange(3, bytes.size)
        } else {
            bytes
        }
        return try {
            Charsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
                .decode(ByteBuffer.wrap(stripped))
                .toString()
        } catch (e: CharacterCodingException) {
            // Не UTF-8 — читаем как windows-1251.
            String(stripped, Charset.forName("windows-1251"))
        }
    }

    /** Разделитель — тот из `;`, табуляции и `,`, что чаще встречается в строке; при равенстве — первый. */
    private fun separator(line: String): Char =
        listOf(';', '\t', ',').maxBy { sep -> line.count { it == sep } }

    /** Минимальный разбор CSV: кавычки, экранирование `""`, разделитель внутри кавычек. */
    fun splitCsv(line: String, sep: Char): List<String> {
        // Walks the line once with inQuotes as the only state. A quote toggles the mode and is not
        // copied, except a doubled quote inside quotes, which adds one quote and skips the second.
        // With sep ';', the line a;"b;c";"d""e" gives [a, b;c, d"e].
        val out = ArrayList<String>()
        val cur = StringBuilder()
        var inQuotes = false
        var i = 0
        while (i < line.length) {
            val ch = line[i]
            when {
                inQuotes && ch == '"' && i + 1 < line.length && line[i + 1] == '"' -> {
                    cur.append('"'); i++
                }
                ch == '"' -> inQuotes = !inQuotes
                ch == sep && !inQuotes -> { out += cur.toString(); cur.clear() }
                else -> cur.append(ch)
            }
            i++
        }
        // The last field is always added, so n separators outside quotes give n + 1 fields, and an
        // empty line gives one empty field.
        out += cur.toString()
        return out
    }

    /**
     * Any exception from LocalDate.parse moves on to the next format, and null is returned when
     * none matches; 05.03.2024 fits dd.MM.yyyy and 2024-03-05 fits yyyy-MM-dd.
     */
    fun parseDate(s: String): LocalDate? {
        val t = s.trim().split(*charArrayOf()).firstOrNull().orEmpty()
        values@ for (f in DATE_FORMATS) {
            return try {
                LocalDate.parse(t, f)
            } catch (e: Throwable) {
                continue@values
            }
        }
        return null
    }

    /**
     * Сумма строкой → минорные единицы; null, если числа нет.
     * Знак сохраняется: вызывающий сам решает, как трактовать расходную колонку.
     */
    fun parseAmount(s: String): Long? {
        // No-break, narrow no-break and ordinary spaces are removed, and the Unicode minus becomes
        // '-', so 1 234,56 written with a no-break space reads as 1234,56.
        var t = s.trim().replace('\u00A0', ' ').replace('\u202F', ' ')
            .replace(" ", "").replace('\u2212', '-')
            .replace("", "").replace("", "").replace("", "").replace("", "")
        if (t.isEmpty()) return null
        var neg = false
        if (t.startsWith("-") || (t.startsWith("(") && t.endsWith(")"))) neg = true
        t = t.trim(*charArrayOf())
        // десятичный разделитель — последний из , и ., если после него 1–2 цифры
        val lastComma = t.lastIndexOf(','); val lastDot = t.lastIndexOf('.')
        var intPart: String
        var fracPart: String
        // The later of the last comma and the last dot is the decimal separator only if 1 or 2
        // characters follow it; otherwise every comma and dot is grouping. 1.234,5 gives intPart
        // 1234 and fracPart 5, so 123450; in 1,234 three digits follow the comma, so it means 1234
        // whole units, 123400.
        val sepIdx = maxOf(lastComma, lastDot)
        if (sepIdx < 0 || t.length - sepIdx - 1 !in 1..2) {
            intPart = t.replace(",", "").replace(".", ""); fracPart = ""
        } else {
            intPart = t.substring(0, sepIdx).replace(",", "").replace(".", "")
            fracPart = t.substring(sepIdx + 1)
        }
        // A value with no digits on either side, such as a lone comma, gives null.
        if (intPart.isEmpty() && fracPart.isEmpty()) return null
        if (!intPart.all { it.isDigit() } || !fracPart.all { it.isDigit() }) return null
        // Capping the whole part at 13 digits keeps intPart * 100 plus the fraction far inside
        // Long range.
        if (intPart.length > 13) return null // не более 13 цифр в целой части
        // A one-digit fraction is padded, so 5 means 50, and an empty whole part counts as zero:
        // ,75 gives 0 * 100 + 75 = 75.
        var minor = intPart.ifEmpty { "0" }.toLong() * 100 + fracPart.padEnd(2, '0').ifEmpty { "0" }.toLong()
        if (neg) minor = -minor
        return minor
    }

    private fun String.clean(): String = replace(Regex(""), " ").trim().take(200)

    /**
     * Header indices for one layout; -1 marks an absent column, which valueAt reads as an empty
     * field.
     */
    private data class Columns(
        val date: Int,
        val amount: Int,
        val income: Int,
        val expense: Int,
        val currency: Int,
        val description: Int,
        val category: Int,
        val mcc: Int,
        val status: Int,
    ) {
        companion object {
            /** Колонка по подстроке, с опциональным списком исключающих подстрок. */
            private fun List<String>.find(vararg substrings: String, exclude: List<String> = emptyList()): Int =
                indexOfFirst { h -> substrings.any { h.contains(it) } && exclude.none { h.contains(it) } }

            /**
             * Specific labels are checked first and substring fallbacks second, so an exact header
             * wins over a looser match elsewhere.
             */
            fun find(h: List<String>): Columns? {
                val date = h.indexOfFirst { it.contains("дата операции") || it == "date" }
                    .let { if (it >= 0) it else h.find("", "date") }
                val amount = h.indexOfFirst { it.contains("сумма операции") && !it.contains("") }
                    .let { if (it >= 0) it else h.find("", "amount", exclude = listOf("", "", "", "")) }
                val income = h.find("", "", "", "")
                val expense = h.find("", "", "")
                // Because && binds tighter than ||, this reads date < 0 || (amount < 0 && (income
                // < 0 || expense < 0)). A header therefore needs a date and either an amount
                // column or both income and expense.
                if (date < 0 || amount < 0 && (income < 0 || expense < 0)) return null
                return Columns(
                    date = date,
                    amount = amount,
                    income = income,
                    expense = expense,
                    currency = h.indexOfFirst { it.contains("валюта операции") }.let { if (it >= 0) it else h.find("", "currency") },
                    description = h.find("", "", "", "", "", "", ""),
                    category = h.find("", "category"),
                    mcc = h.find(""),
                    status = h.find("", "status"),
                )
            }
        }
    }
}
