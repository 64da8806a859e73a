package com.privinia.kopilca.data.model

import java.util.UUID

/**
 * Категории транзакций: встроенные расходы и доходы (русские и английские
 * названия, выбор по [Lang.en]) плюс пользовательские категории [custom].
 *
 * Специальные ключи:
 * - «Переводы» (transfer / transfer_in) и наличные (cash_withdrawal /
 *   cash_deposit) собраны в [DISPUTED].
 * - «Свои переводы» (own_transfer / own_transfer_in) собраны в [OWN_TRANSFERS].
 * - «Изменение остатка» (balance) — ручная корректировка остатка.
 */
object Categories {

    /**
     * These keys are what the rest of the code compares and stores. The titles come from the lists
     * below and change with the language, but the keys never do.
     */
    const val TRANSFER = "transfer"
    const val TRANSFER_IN = "transfer_in"
    const val CASH = "cash_withdrawal"
    const val CASH_IN = "cash_deposit"
    const val BALANCE = "balance"
    const val OWN_TRANSFER = "own_transfer"
    const val OWN_TRANSFER_IN = "own_transfer_in"
    /**
     * OTHER and OTHER_INCOME are the keys of the last entry in the expense and income lists. byKey
     * falls back to that entry, and of keeps it at the end.
     */
    const val OTHER = "other"
    const val OTHER_INCOME = "other_income"
    /**
     * Matches the "presents" expense key. The income list uses its own "gift" key for gifts.
     */
    const val PRESENTS = "presents"

    /** Префикс ключей пользовательских категорий. */
    const val CUSTOM_PREFIX = "c_"

    /** Переводы и операции с наличными. */
    val DISPUTED = listOf(TRANSFER, TRANSFER_IN, CASH, CASH_IN)

    /** Переводы между своими счетами. */
    val OWN_TRANSFERS = setOf(OWN_TRANSFER, OWN_TRANSFER_IN)

    /** Показывать ли подкатегории (см. [subsOf]). */
    @Volatile
    var subsOn: Boolean = false

    // Выбор строки по текущему языку приложения.
    private fun t(ru: String, en: String) = Lang.t(ru, en)

    /**
     * Builds the fixed expense list in one language, in display order. "other" must stay last
     * because of and byKey take it with last().
     */
    private fun expense(e: Boolean): List<Category> {
        // Shadows the object-level t, so the language comes from the argument e rather than from
        // Lang. This lets both language variants be built once, up front.
        fun t(ru: String, en: String) = if (e) en else ru
        return listOf(
            Category("food", "🛒", t("Продукты", "Groceries"), Kind.EXPENSE),
            Category("cafe", "☕", t("Кафе и рестораны", "Cafes and restaurants"), Kind.EXPENSE),
            Category("transport", "🚇", t("Транспорт", "Transport"), Kind.EXPENSE),
            Category("home", "🏠", t("Дом и ЖКХ", "Home and utilities"), Kind.EXPENSE),
            Category("health", "💊", t("Здоровье", "Health"), Kind.EXPENSE),
            Category("shopping", "🛍️", t("Покупки", "Shopping"), Kind.EXPENSE),
            Category("marketplaces", "📦", t("Маркетплейсы", "Marketplaces"), Kind.EXPENSE),
            Category("subscriptions", "🔁", t("Подписки", "Subscriptions"), Kind.EXPENSE),
            Category("sport", "🏋️", t("Спорт", "Sports"), Kind.EXPENSE),
            Category("fun", "🎬", t("Развлечения", "Entertainment"), Kind.EXPENSE),
            Category("travel", "🏖️", t("Отдых", "Travel"), Kind.EXPENSE),
            Category("connection", "📱", t("Связь и интернет", "Phone and internet"), Kind.EXPENSE),
            Category(PRESENTS, "🎁", t("Подарки", "Gifts"), Kind.EXPENSE),
            Category("taxes", "🧾", t("Налоги", "Taxes"), Kind.EXPENSE),
            Category(TRANSFER, "🔀", t("Переводы от вас", "Transfers out"), Kind.EXPENSE),
            Category(OWN_TRANSFER, "🔄", t("Перевод на свой счёт", "To your account"), Kind.EXPENSE),
            Category(CASH, "🏧", t("Снятие наличных", "Cash withdrawal"), Kind.EXPENSE),
            Category(OTHER, "✨", t("Другое", "Other"), Kind.EXPENSE)
        )
    }

    /**
     * Builds the fixed income list the same way as expense. "other_income" must stay last for the
     * same reason.
     */
    private fun income(e: Boolean): List<Category> {
        fun t(ru: String, en: String) = if (e) en else ru
        return listOf(
            Category("salary", "💼", t("Зарплата", "Salary"), Kind.INCOME),
            Category("side", "🧩", t("Подработка", "Side income"), Kind.INCOME),
            Category("deposits", "🏦", t("Вклады", "Deposits"), Kind.INCOME),
            Category("interest", "📈", t("Проценты", "Interest"), Kind.INCOME),
            Category("gift", "🎁", t("Подарки", "Gifts"), Kind.INCOME),
            Category(TRANSFER_IN, "🔀", t("Переводы вам", "Transfers in"), Kind.INCOME),
            Category(OWN_TRANSFER_IN, "🔄", t("Перевод со своего счёта", "From your account"), Kind.INCOME),
            Category(CASH_IN, "🏧", t("Внесение наличных", "Cash deposit"), Kind.INCOME),
            Category(OTHER_INCOME, "✨", t("Другое", "Other"), Kind.INCOME)
        )
    }

    /**
     * All four lists are built once, when the object is initialised. Switching Lang.en later only
     * chooses between them and rebuilds nothing.
     */
    private val EXPENSE_RU = expense(false)
    private val EXPENSE_EN = expense(true)
    private val INCOME_RU = income(false)
    private val INCOME_EN = income(true)

    /**
     * Maps each key to its category over expenses plus incomes. Every key across both lists is
     * distinct, so associateBy drops no entry.
     */
    private val ALL_RU: Map<String, Category> = (EXPENSE_RU + INCOME_RU).associateBy { it.key }
    private val ALL_EN: Map<String, Category> = (EXPENSE_EN + INCOME_EN).associateBy { it.key }

    /**
     * Evaluated on every read, so callers get the list for the language in effect at that moment.
     */
    val EXPENSE: List<Category>
        get() = if (Lang.en) EXPENSE_EN else EXPENSE_RU

    val INCOME: List<Category>
        get() = if (Lang.en) INCOME_EN else INCOME_RU

    /**
     * A getter, not a stored value: each read creates a new Category whose title follows the
     * current language. It is not in EXPENSE or INCOME, so only byKey and fullTitle reach it.
     */
    private val BALANCE_CATEGORY: Category
        get() = Category(BALANCE, "✏️", t("Изменение остатка", "Balance adjustment"), Kind.INCOME)

    /**
     * Each read builds a new map from the language map plus the balance entry. Every byKey call
     * therefore creates one.
     */
    private val ALL: Map<String, Category>
        get() = (if (Lang.en) ALL_EN else ALL_RU) + (BALANCE to BALANCE_CATEGORY)

    // «Другое» остаётся последней: свои корневые категории вставляются перед ней.
    fun of(kind: Kind): List<Category> {
        // Only root custom categories of this kind are added here. Subcategories are reached
        // through subsOf.
        val base = if (kind == Kind.INCOME) INCOME else EXPENSE
        val mine = custom.filter { it.kind == kind && it.parent.isEmpty() }
        if (mine.isEmpty()) return base
        // Example: 18 built-in expenses and 2 custom roots give the first 17 built-ins, then the 2
        // customs in their order in custom, then "other", 20 entries in all.
        return base.dropLast(1) + mine + base.last()
    }

    /** Подкатегории [root], по названию; пусто, если [subsOn] выключен. */
    fun subsOf(root: String): List<Category> {
        // The flag hides subcategories only here. root, byKey and fullTitle still resolve
        // subcategory keys while it is off.
        if (!subsOn) return emptyList()
        // Sorting by the lowercased title ignores case, so "apple" comes before "Banana".
        return custom.filter { it.parent == root }
            .sortedBy { it.title.lowercase() }
    }

    /** Стартовый набор подкатегорий расходов; ключи вида c_<parent>_<id>. */
    val DEFAULT_SUBS: List<Category>
        get() = listOf(
            "food" to listOf(
                "dairy" to t("Молочное", "Dairy"),
                "veg" to t("Овощи и фрукты", "Fruit and vegetables"),
                "meat" to t("Мясо и рыба", "Meat and fish"),
                "bread" to t("Хлеб и выпечка", "Bread and pastries"),
                "sweet" to t("Сладкое", "Sweets")
            ),
            "cafe" to listOf(
                "coffee" to t("Кофе", "Coffee"),
                "delivery" to t("Доставка еды", "Food delivery"),
                "rest" to t("Рестораны", "Restaurants")
            ),
            "transport" to listOf(
                "taxi" to t("Такси", "Taxi"),
                "public" to t("Общественный транспорт", "Public transport"),
                "fuel" to t("Топливо", "Fuel"),
                "parking" to t("Парковка", "Parking")
            ),
            "home" to listOf(
                "utilities" to t("Коммунальные услуги", "Utilities"),
                "rent" to t("Аренда", "Rent"),
                "repair" to t("Ремонт", "Repairs")
            ),
            "health" to listOf(
                "pharmacy" to t("Аптека", "Pharmacy"),
                "doctors" to t("Врачи", "Doctors"),
                "tests" to t("Анализы", "Lab tests")
            ),
            "shopping" to listOf(
                "clothes" to t("Одежда и обувь", "Clothes and shoes"),
                "tech" to t("Техника", "Electronics"),
                "beauty" to t("Красота", "Beauty")
            ),
            "fun" to listOf(
                "cinema" to t("Кино", "Movies"),
                "concerts" to t("Концерты", "Concerts"),
                "games" to t("Игры", "Games")
            )
        ).flatMap { (parent, list) ->
            list.map { (id, title) ->
                Category(CUSTOM_PREFIX + parent + '_' + id, "", title, Kind.EXPENSE, parent)
            }
        }

    /** Родитель пользовательской подкатегории [key]; для остальных — сам [key]. */
    fun root(key: String): String =
        custom.firstOrNull { it.key == key }?.parent?.takeIf { it.isNotEmpty() } ?: key

    /** «Родитель · подкатегория» для подкатегорий, иначе просто название. */
    fun fullTitle(key: String, kind: Kind = Kind.EXPENSE): String {
        // byKey never returns null. An unknown key yields the "Other" entry of the given kind, so
        // its title is returned.
        val c = byKey(key, kind)
        if (c.parent.isEmpty()) return c.title
        // The parent is looked up with the same kind. If custom holds the default subcategory
        // "c_food_dairy" with parent "food", English gives "Groceries · Dairy".
        return "${byKey(c.parent, kind).title} · ${c.title}"
    }

    /** Встроенная или пользовательская категория по ключу; если не нашлась —
     *  последняя («Другое») из списка нужного вида. */
    fun byKey(key: String, kind: Kind = Kind.EXPENSE): Category =
        ALL[key] ?: custom.firstOrNull { it.key == key }
            ?: (if (kind == Kind.INCOME) INCOME else EXPENSE).last()

    /**
     * Builds a new custom category but does not add it to custom. The key is "c_" plus the first
     * 10 hex digits of a random UUID with the dashes removed, e.g. "c_3f2a9b01c4". The icon keeps
     * only letters and '_', up to 32 characters, so it cannot hold the '|' used by encode. The
     * parent is not checked against existing keys.
     */
    fun newCustom(
        title: String,
        kind: Kind,
        parent: String = "",
        icon: String = ""
    ): Category = Category(
        key = CUSTOM_PREFIX + UUID.randomUUID().toString().replace("-", "").take(10),
        emoji = icon.filter { it.isLetter() || it == '_' }.take(32),
        title = cleanTitle(title),
        kind = kind,
        parent = parent
    )

    /** Схлопывает пробелы и '|' (разделитель полей в [encode]) в один пробел,
     *  обрезает края и ограничивает длину 30 символами. */
    fun cleanTitle(title: String): String =
        title.replace(Regex("[|\\s]+"), " ").trim().take(30)

    /** Пользовательская категория в строку. Формат "c_<id>|<kind>|<title>",
     *  затем "|<parent>|<emoji>", если иконка есть, или "|<parent>", если есть
     *  только родитель. */
    fun encode(c: Category): String =
        c.key + "|" + c.kind.key + "|" + c.title +
            if (c.emoji.isNotEmpty()) "|" + c.parent + "|" + c.emoji
            else if (c.parent.isNotEmpty()) "|" + c.parent
            else ""

    /** Разбор строки из [encode]; null, если это не пользовательская категория. */
    fun decode(s: String): Category? {
        // The limit of 5 keeps any further '|' inside the last field. Example: "c_ab12|<kind
        // key>|Coffee|cafe" splits into 4 parts, giving parent "cafe" and an empty icon. Three
        // parts give a root category with no icon.
        val p = s.split('|', limit = 5)
        // Rejects fewer than three fields, a key without the "c_" prefix, or a blank title. So
        // built-in keys never come back from decode, while default subcategory keys such as
        // "c_food_dairy" do.
        if (p.size < 3 || !p[0].startsWith(CUSTOM_PREFIX) || p[2].isBlank()) return null
        // Kind.of resolves the kind from its stored key. A missing fourth or fifth field becomes
        // an empty string, which matches encode writing an empty parent before an icon.
        return Category(p[0], p.getOrNull(4) ?: "", p[2], Kind.of(p[1]), p.getOrNull(3) ?: "")
    }

    @Volatile
    var custom: List<Category> = emptyList()
}
