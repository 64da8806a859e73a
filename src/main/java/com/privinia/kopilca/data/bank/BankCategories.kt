/*
 * Maps a bank operation to a category id string through a fixed cascade of checks that returns at
 * the first hit. Everything goes through of: it builds lower-cased search text from the bank's
 * category and the description and asks LearnedCategories first. It then splits on the amount sign
 * into an income chain or an expense chain of keyword lists, and the expense chain finally falls
 * back to the MCC table. The lists and the map are private fields set up once with the object, and
 * nothing changes between calls, so the order of checks and of entries decides ties.
 */
package com.privinia.kopilca.data.bank

import com.privinia.kopilca.data.model.Kind
import com.privinia.kopilca.data.model.LearnedCategories

/**
 * Категория банковской операции: по выученным правилам, по словам
 * в категории банка и описании, а в конце — по MCC-коду.
 */
object BankCategories {

    /**
     * A positive amountMinor is income, while zero and negative amounts both take the expense
     * chain. Each chain returns at its first match, so an earlier rule wins even when a later list
     * also matches, and both chains end in a catch-all string rather than null.
     */
    fun of(op: BankOp): String {
        val haystack = (op.bankCategory + " " + op.description).lowercase()
        // Asterisks become spaces here, so s keeps the digits and punctuation that METRO_GATE
        // needs. sRaw appends a copy where runs of *_.-/\ become spaces, digits are removed and
        // whitespace is collapsed: "dns-shop 77" yields "dns-shop 77 | dns shop ", so keys can hit
        // either form.
        val s = haystack.replace(Regex("\\*+"), " ")
        // исходная строка и её очищенная копия (без знаков и цифр) — слова ищем в обеих
        val sRaw = s + " | " + s.replace(Regex("[*_.\\-/\\\\]+"), " ").replace(Regex("\\d+"), " ").replace(Regex("\\s+"), " ")
        // isTransfer uses these two apart, without the asterisk cleanup, because it checks whether
        // the bank category contains "оплата" and whether the description starts with it.
        val bank = op.bankCategory.lowercase()
        val desc = op.description.lowercase().trim()

        // выученное пользователем — главнее любого шаблона ниже
        LearnedCategories.of(op.description, if (op.amountMinor > 0) Kind.INCOME else Kind.EXPENSE)
            ?.let { return it }

        // поступления
        if (op.amountMinor > 0) {
            // зарплата/стипендия/пенсия/подарок/проценты на остаток
            INCOME_FIRST.forEach { (cat, words) -> if (words.any { it in sRaw }) return cat }
            // внесение наличных — свои деньги, а не новый заработок
            if (CASH_IN_WORDS.any { it in sRaw }) return "cash_deposit"
            // Salary, interest, gift and cash-in words are all tested before this, so "Проценты по
            // вкладу" ends as interest: "процент" matches before the own-account and deposit
            // checks run.
            if (isOwn(sRaw)) return "own_transfer_in"
            if (isTransfer(bank, desc)) return "transfer_in"
            // вклады и депозиты
            INCOME_AFTER.forEach { (cat, words) -> if (words.any { it in sRaw }) return cat }
            // Income never falls back to MCC.
            return "other_income"
        }

        // снял наличные из банкомата — просто перенёс свои деньги со
        // счёта в кошелёк, расходом это не становится
        if (CASH_WORDS.any { it in sRaw }) return "cash_withdrawal"
        // MCC 6010/6011 — выдача наличных
        if (op.mcc in setOf("6010", "6011")) return "cash_withdrawal"

        // свои счета/переводы проверяем раньше слов и MCC
        if (isOwn(sRaw)) return "own_transfer"
        // isOwn runs first, so a broker word, which sits in both OWN_WORDS and the transfer check,
        // gives own_transfer here rather than transfer.
        if (isTransfer(bank, desc)) return "transfer"

        // церковь/храм — в «прочее»
        if (CHURCH_WORDS.any { it in sRaw }) return "other"

        // проход через турникет метро
        if (METRO_GATE.containsMatchIn(s)) return "transport"

        // по словам в описании
        EXPENSE_WORDS.forEach { (cat, words) -> if (words.any { it in sRaw }) return cat }

        // остальное — по MCC
        MCC[op.mcc]?.let { return it }

        // Reached when no word list matched and the MCC is absent from the map. Word lists come
        // before MCC and are tried in list order, so "метро кэш" hits food before transport's
        // "метро".
        return "other"
    }

    // перевод между своими счетами (но не операция в банкомате)
    private fun isOwn(s: String): Boolean =
        OWN_WORDS.any { it in s } && "банкомат" !in s

    /**
     * A broker word alone makes this true. Otherwise a transfer word must appear and the operation
     * must not look like a payment: no "оплата" in the bank category, a description not starting
     * with it, and no "qr" or "банкомат". Bank "Переводы" with description "Перевод по СБП"
     * passes, while description "Оплата по QR" fails.
     */
    private fun isTransfer(bank: String, desc: String): Boolean {
        val s = "$bank $desc"
        if (BROKER_WORDS.any { it in s }) return true
        return TRANSFER_WORDS.any { it in s } &&
            "оплата" !in bank && !desc.startsWith("оплата") && "qr" !in s && "банкомат" !in s
    }

    // слова в описании → категория расхода
    private val EXPENSE_WORDS: List<Pair<String, List<String>>> = listOf(
        "taxes" to listOf("nalog", "налог", "фнс", "ифнс", "уфк", "пошлин",
            "gosuslugi", "госуслуг"),
        // сервисы с подпиской
        "subscriptions" to listOf("подписк", "яндекс плюс", "yandex plus",
            "кинопоиск", "ivi", "okko", "spotify", "apple.com", "google play",
            "youtube", "кион", "wink", "литрес", "litres", "boosty", "vpn", "redshield",
            "selectel", "селектел", "timeweb", "beget", "reg.ru", "hostinger"),
        "travel" to listOf("ostrovok", "островок", "booking.com", "airbnb", "суточно", "sutochno", "отель", "отел ",
            "гостиниц", "hotel", "хостел", "hostel", "туроператор", "turoperator", "level.travel",
            "travelata"),
        // маркетплейсы — отдельно от покупок
        "marketplaces" to listOf("маркетплейс", "ozon", "озон", "wildberries", "вайлдберриз", "яндекс маркет", "yandex market",
            "market.yandex", "aliexpress", "мегамаркет", "megamarket", "lamoda", "ламода"),
        "food" to listOf("супермаркет", "продукт", "пятерочка", "пятёрочка", "перекресток", "перекрёсток", "магнит", "лента",
            "ашан", "вкусвилл", "дикси", "metro cash", "метро кэш", "самокат", "лавка", "pyaterochka", "perekrestok",
            "magnit", "lenta", "auchan", "vkusvill", "dixy", "samokat", "produkt"),
        "cafe" to listOf("ресторан", "кафе", "фастфуд", "кофе", "coffee", "доставка еды", "вкусно", "kfc", "бургер", "burger",
            "додо", "шоколадница", "vkusno", "dodo", "cafe", "restoran", "yandex eda", "яндекс еда", "яндекс.еда", "kafe", "pirozhk", "пирожк"),
        "transport" to listOf("транспорт", "автомобил", "такси", "taxi", "метро", "автобус", "каршеринг", "делимобиль",
            "яндекс go", "топливо", "азс", "заправк", "парковк", "ржд", "авиабилет", "аэрофлот", "yandex.taxi", "yandex go",
            "mosmetro", "metro moscow", "lukoil", "gazpromneft", "rosneft", "кикшеринг", "whoosh", "urent", "юрент", "аэроэкспресс",
            "тройка", "toyota", "ж/д", "жд ", "ж.д", "перевозк", "пригородн", "электричк", "ласточк", "цппк",
            "tutu", "туту.ру", "aviasales", "авиасейлс", "s7 airlines", "pobeda", "utair", "metropoliten", "метрополитен"),
        "home" to listOf("жкх", "коммунал", "квартплат", "электроэнерг", "газоснаб", "водоканал", "дом и ремонт", "леруа", "икеа",
            "ikea", "аренда", "все для дома", "всё для дома", "лемана", "lemana", "петрович", "еирц", "епд", "eirc", "eirts"),
        "health" to listOf("аптек", "медицин", "здоров", "клиник", "стоматолог", "анализ", "инвитро", "apteka", "invitro", "zdorov",
            "optika", "оптика", "zrenie", "зрение", "линзы", "linzy"),
        "connection" to listOf("связь", "мобильн", "интернет", "мтс", "билайн", "мегафон", "теле2", "tele2", "ростелеком", "mts",
            "beeline", "megafon", "yota", "skynet", "sky net", "скайнет", "дом.ру", "dom.ru", "провайдер"),
        "sport" to listOf("спорт", "фитнес", "fitness", "бассейн", "тренаж", "спортмастер", "декатлон"),
        "fun" to listOf("развлечен", "кино", "театр", "концерт", "билеты", "игры", "steam", "playstation", "kassir", "кассир",
            "ticketland", "афиша", "afisha", "радарио", "radario", "яндекс афиша", "музей", "muzej", "muzei", "museum", "выставк", "vystavk"),
        "shopping" to listOf("одежда", "обувь", "покупки", "электроник", "техника", "dns", "м.видео", "мвидео", "эльдорадо", "красота", "косметик", "золотое яблоко",
            "летуаль", "goldapple", "gold apple", "letu", "letoile", "eldorado", "mvideo", "dns-shop"),
    )

    // внесение наличных
    private val CASH_IN_WORDS = listOf(
        "внесение наличных", "взнос наличных",
        "пополнение наличными", "банкомат", "atm",
    )

    /**
     * Salary words beat interest, and interest beats gifts, when several match.
     */
    private val INCOME_FIRST: List<Pair<String, List<String>>> = listOf(
        "salary" to listOf("зарплат", "заработн", "аванс", "оплата труда", "стипенд", "пенси", "пособи"),
        "interest" to listOf("процент", "проценты на остаток", "капитализац", "кэшбэк", "кешбэк", "cashback", "дивиденд"),
        "presents" to listOf("подарок", "подарки", "цветы", "flowers"),
    )
    /**
     * These run after the own-account check, so "пополнение вклада" or "на вклад" become
     * own_transfer_in before reaching here.
     */
    private val INCOME_AFTER: List<Pair<String, List<String>>> = listOf(
        "deposits" to listOf("вклад", "депозит"),
    )

    /**
     * Shares "банкомат" and "atm" with CASH_IN_WORDS, so the amount sign alone decides withdrawal
     * versus deposit.
     */
    private val CASH_WORDS = listOf(
        "выдача наличных", "снятие наличных", "наличные в банкомате",
        "банкомат", "atm",
    )
    // проходы через турникет метро
    private val METRO_GATE = Regex("\\bn\\s?\\d{3,5}\\s+g\\.\\s*sankt")
    /**
     * METRO_GATE above runs on s, not sRaw, because the cleaned copy drops the digits and the dot
     * it needs: "n", an optional space, three to five digits, spaces, "g.", then "sankt". Church
     * words are checked before both word lists and MCC, so a match forces "other".
     */
    private val CHURCH_WORDS = listOf("церков", "иконн", "храм", "cerkov", "ikonn", "hram")

    /**
     * Appended to OWN_WORDS and TRANSFER_WORDS and also checked directly by isTransfer.
     */
    private val BROKER_WORDS = listOf("брокерск", "брокер", "финам")
    // переводы между своими счетами и на брокерский счёт — не доход:
    // деньги только перетекли из «кармана» в «карман»
    private val OWN_WORDS = listOf(
        "vklad-karta", "karta-vklad", "между своими",
        "перевод между счетами", "перевод между своими",
        "со вклада", "с вклада", "на вклад",
        "пополнение вклада", "закрытие вклада",
    ) + BROKER_WORDS
    // перевод живому человеку = «переводы»
    private val TRANSFER_WORDS = listOf(
        "перевод", "сбп", "система быстрых платежей", "между своими",
        "card2card", "c2c", "vklad-karta", "karta-vklad",
        "sberbank onl@in", "sbol", "банк", "bank", "втб", "vtb", "псб",
        "tinkoff", "тинькофф",
    ) + BROKER_WORDS

    // категории по MCC-коду
    private val MCC = buildMap {
        // No code repeats across these lists, so put never overwrites an earlier entry; 6010 and
        // 6011 are handled in of before this map is read.
        listOf("5411", "5412", "5422", "5441", "5451", "5462", "5499").forEach { put(it, "food") }
        listOf("5812", "5813", "5814").forEach { put(it, "cafe") }
        listOf("4111", "4112", "4121", "4131", "4511", "4784", "5541", "5542", "7523").forEach { put(it, "transport") }
        listOf("4900").forEach { put(it, "home") }
        listOf("5912", "8011", "8021", "8062", "8071", "8099").forEach { put(it, "health") }
        listOf("4812", "4814", "4816", "4899").forEach { put(it, "connection") }
        listOf("7941", "7997", "5941").forEach { put(it, "sport") }
        listOf("7832", "7922", "7991", "7994", "7996", "5816").forEach { put(it, "fun") }
        listOf("5311", "5651", "5661", "5691", "5699", "5732", "5977").forEach { put(it, "shopping") }
    }
}
