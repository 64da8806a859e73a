/*
 * Lists the fixed classification sections and resolves a key to one of them. ALL rebuilds its list
 * on every read, so titles follow the language Lang.t picks at that moment. BY_KEY is rebuilt from
 * ALL the same way. An unknown key falls back to ALL.last(), which is "other" only while it stays
 * last.
 */
package com.privinia.kopilca.data.model

/**
 * Справочник классификационных разделов: банковские счета, наличные, акции, облигации,
 * брокерские счета (общее) и другие.
 *
 * Подписи переводятся через [Lang.t].
 */
object Accounts {

    /** Раздел по умолчанию — банковские счета. */
    const val DEFAULT = "bank"

    /** Все разделы в порядке показа; подписи на текущем языке. */
    val ALL: List<Account>
        get() = listOf(
            Account("bank", "🏦", Lang.t("Банковские счета", "Bank accounts")),
            Account("cash", "💵", Lang.t("Наличные", "Cash")),
            Account("shares", "📈", Lang.t("Акции", "Shares")),
            Account("bonds", "📜", Lang.t("Облигации", "Bonds")),
            Account("broker", "💼", Lang.t("Брокерские счета (общее)", "Brokerage accounts (total)")),
            Account("other", "✨", Lang.t("Другие", "Other"))
        )

    private val BY_KEY: Map<String, Account> get() = ALL.associateBy { it.key }

    /** Раздел по ключу; незнакомый ключ сводится к «Другие». */
    fun byKey(key: String): Account = BY_KEY[key] ?: ALL.last()
}
