/*
 * Supplies the fixed list of supported currencies and a lookup by code that never fails.
 */
package com.privinia.kopilca.data.model

object Currencies {
    /**
     * Declared as a getter, so the list and its Lang.t titles are rebuilt on every access.
     */
    val ALL: List<Currency> get() = listOf(
        Currency("RUB", "₽", Lang.t("Российский рубль", "Russian ruble")),
        Currency("USD", "$", Lang.t("Доллар США", "US dollar")),
        Currency("EUR", "€", Lang.t("Евро", "Euro")),
        Currency("KZT", "₸", Lang.t("Казахстанский тенге", "Kazakhstani tenge")),
        Currency("BYN", "Br", Lang.t("Белорусский рубль", "Belarusian ruble")),
        Currency("UZS", Lang.t("сум", "soʻm"), Lang.t("Узбекский сум", "Uzbekistani soʻm")),
        Currency("GEL", "₾", Lang.t("Грузинский лари", "Georgian lari")),
        Currency("CNY", "¥", Lang.t("Китайский юань", "Chinese yuan")),
    )
    const val DEFAULT = "RUB"

    fun byCode(code: String): Currency =
        ALL.firstOrNull { it.code == code } ?: Currency(code, code, code)
}
