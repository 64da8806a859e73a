/*
 * Works out which bank and account a statement's text lines came from, and derives a stable hex
 * key from the result. detect reads the header, which is the lines before the first dated
 * operation and at most 30. It falls back to the last 15 lines for the bank only, and takes the
 * number only from the header. bankIn picks the bank whose marker occurs earliest, and key hashes
 * the result together with an owner string.
 */
package com.privinia.kopilca.data.bank

import java.security.MessageDigest

object StatementSources {

    // Признаки банка (нижний регистр). Берём банк, чьё слово встречается раньше всех.
    private val BANKS: List<Pair<String, List<String>>> = listOf(
        "Т-Банк" to listOf("тбанк", "т-банк", "тинькофф", "tinkoff", "tbank"),
        "Сбер" to listOf("сбербанк", "sberbank"),
        "Альфа-Банк" to listOf("альфа-банк", "альфа банк", "alfa-bank", "alfabank"),
        "ВТБ" to listOf("банк втб", "втб (пао)", "vtb bank"),
        "Газпромбанк" to listOf("газпромбанк"),
        "Озон Банк" to listOf("озон банк", "ozon bank"),
        "Яндекс Банк" to listOf("яндекс банк"),
        "Почта Банк" to listOf("почта банк"),
        "Райффайзенбанк" to listOf("райффайзен"),
        "МТС Банк" to listOf("мтс банк", "мтс-банк"),
        "Совкомбанк" to listOf("совкомбанк"),
        "Росбанк" to listOf("росбанк"),
        "Банк Открытие" to listOf("банк открытие"),
        "Уралсиб" to listOf("уралсиб"),
        "ПСБ" to listOf("промсвязьбанк"),
        "Россельхозбанк" to listOf("россельхозбанк"),
    )

    // Счёт (408/423, 20 цифр) и карта (маскированная •••• / **** … последние цифры).
    private val ACCOUNT = Regex("(?<!\\d)(?:408|423)\\d{17}(?!\\d)")
    /**
     * Two or more bullets or asterisks, one optional space, then four digits: "**** 5678" captures
     * 5678.
     */
    private val CARD = Regex("(?:•{2,}|\\*{2,})\\s?(\\d{4})(?!\\d)")
    // «договор … 123456…» — номер договора, если ни счёт, ни карта не найдены.
    private val CONTRACT = Regex("договор\\D{0,30}?(\\d{6,})", RegexOption.IGNORE_CASE)
    /**
     * A trimmed line that opens with a dd.dd.yy or dd.dd.yyyy date followed by whitespace ends the
     * header.
     */
    private val OP_LINE = Regex("^\\d{2}\\.\\d{2}\\.\\d{2,4}\\s")

    fun detect(lines: List<String>): StatementSource {
        // 1) шапка выписки: не дальше 30 строк и до первой строки операции.
        val header = lines.take(30).takeWhile { !OP_LINE.containsMatchIn(it.trim()) }
        var bank = bankIn(header.joinToString(" | "))
        // 2) иначе ищем банк в последних 15 строках выписки.
        if (bank.isEmpty()) bank = bankIn(lines.takeLast(15).joinToString(" | "))
        // 3) номер ищем в шапке; для счёта убираем пробелы между цифрами.
        val text = header.joinToString(" | ")
        // Drops single spaces between digits, so an account number printed in groups still forms
        // 20 contiguous digits; the card and contract searches use the unchanged text.
        val digitsJoined = text.replace(Regex("(?<=\\d) (?=\\d)"), "")
        // Сначала счёт, затем карта, иначе договор; берём последние 4 цифры.
        val accountNo = ACCOUNT.find(digitsJoined)?.value
            ?: CARD.find(text)?.groupValues?.get(1)
            ?: CONTRACT.find(text)?.groupValues?.get(1)
        // Only four digits are kept: a 20-digit account and an 8-digit contract number both become
        // their last four, and no match gives an empty account.
        return StatementSource(bank, accountNo?.takeLast(4) ?: "")
    }

    // Какой из банков встречается раньше всего во входном тексте (без учёта регистра: текст приводится к нижнему, ё → е).
    // Возвращает каноничное название банка или пустую строку.
    private fun bankIn(s: String): String {
        val lower = s.lowercase().replace('ё', 'е')
        // Each bank scores its earliest key index, and the lowest score wins; on a tie, the bank
        // listed first wins.
        return BANKS.mapNotNull { (canon, keys) ->
            keys.mapNotNull { lower.indexOf(it).takeIf { i -> i >= 0 } }.minOrNull()?.let { canon to it }
        }.minByOrNull { it.second }?.first ?: ""
    }

    // Детерминированный ключ источника: первые 16 байт SHA-256 от владельца, банка и счёта.
    fun key(owner: String, source: StatementSource): String? {
        if (source.bank.isEmpty() && source.account.isEmpty()) return null
        val raw = "$owner|${source.bank}|${source.account}"
        // Sixteen bytes, each printed as two lowercase hex digits, give a 32-character key that is
        // the same for identical inputs.
        return MessageDigest.getInstance("SHA-256").digest(raw.toByteArray()).take(16)
            .joinToString("") { "%02x".format(it) }
    }
}
