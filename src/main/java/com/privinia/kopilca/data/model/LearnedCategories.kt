/*
 * Remembers a category for each merchant. A description is normalized to a merchant string, hashed
 * together with owner into a 32-character hex key, and looked up in map, whose entries use the
 * encode/decode string form. Lookups reject a remembered category whose root is not among the
 * allowed kind's categories.
 */
package com.privinia.kopilca.data.model

import java.security.MessageDigest

/**
 * On-device категоризация: поставщик транзакции запоминается вместе с
 * категорией под ключом SHA-256(владелец|нормализованное описание), и
 * следующие транзакции с тем же поставщиком получают ту же категорию.
 */
object LearnedCategories {
    /** Ключ поставщика → ключ категории. */
    @Volatile var map: Map<String, String> = emptyMap()
    /**
     * Owner is part of every hash, so the same merchant gives different keys for different owners.
     * Changing it makes keys stored earlier unreachable.
     */
    @Volatile var owner: String = ""

    /** Нормализованное «имя поставщика» из описания транзакции: до 3 слов
     *  кириллицы/латиницы длиной от 2 букв, прочие символы отбрасываются. */
    fun merchant(text: String): String = text.lowercase()
        .replace('ё', 'е')
        .replace(Regex("[^a-zа-я ]"), " ")
        .trim()
        .split(Regex("\\s+"))
        .filter { it.length >= 2 }
        .take(3)
        .joinToString(" ")

    /** Ключ поставщика: первые 128 бит SHA-256 от владелец|поставщик в hex. */
    fun key(text: String): String? {
        val m = merchant(text)
        // There is too little text to identify a merchant. For example, "A1 b" normalizes to an
        // empty string and gets no key.
        if (m.length < 3) return null
        val md = MessageDigest.getInstance("SHA-256")
        val digest = md.digest("$owner|$m".toByteArray())
        // The 16 bytes, two hex digits each, give exactly the 32 characters that decode requires.
        return digest.take(16).joinToString("") { "%02x".format(it) }
    }

    /** Ключ категории, в которую поставщик запомнен ранее, либо null.
     *  Если задан [kind], корневая категория должна принадлежать этому типу. */
    fun of(text: String, kind: Kind? = null): String? {
        val k = key(text) ?: return null
        val cat = map[k] ?: return null
        val kinds = if (kind != null) listOf(kind) else Kind.values().toList()
        // The check compares the category's root, so a subcategory passes when its parent belongs
        // to an allowed kind.
        return if (kinds.any { k -> Categories.of(k).any { it.key == Categories.root(cat) } }) cat else null
    }

    /** Тип, к которому относится корневая категория, либо null. */
    fun kindOf(category: String): Kind? =
        listOf(Kind.EXPENSE, Kind.INCOME).firstOrNull { kind ->
            Categories.of(kind).any { it.key == Categories.root(category) }
        }

    /** Строка вида hash128 + "|" + ключ категории. */
    fun encode(key: String, category: String): String = "$key|$category"
    fun decode(s: String): Pair<String, String>? {
        val parts = s.split('|')
        return if (parts.size == 2 && parts[0].length == 32) parts[0] to parts[1] else null
    }
}
