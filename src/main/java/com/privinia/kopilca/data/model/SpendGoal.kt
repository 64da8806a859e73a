/*
 * Holds a spending limit for one category key or for all expenses, saved as a "key|limit" string
 * and decoded with validation.
 */
package com.privinia.kopilca.data.model

/**
 * Лимит расходов. [key] — категория записи либо [ALL] — все расходы.
 */
data class SpendGoal(val key: String, val limitMinor: Long) {
    companion object {
        const val ALL = "all"

        fun encode(g: SpendGoal): String = "${g.key}|${g.limitMinor}"

        fun decode(raw: String): SpendGoal? {
            // With limit = 2 everything after the first '|' is the limit, so "food|1|2" fails to
            // parse.
            val p = raw.split('|', limit = 2)
            if (p.size != 2) return null
            val key = p[0]
            // Zero, negative, over-MAX_MINOR or non-numeric limits return null.
            val limit = p[1].toLongOrNull()?.takeIf { it in 1..Money.MAX_MINOR } ?: return null
            if (key.isBlank()) return null
            return SpendGoal(key, limit)
        }
    }
}
