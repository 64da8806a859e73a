/*
 * Holds one category's key, emoji, title, Kind and an optional parent key.
 */
package com.privinia.kopilca.data.model

data class Category(
    val key: String,
    val emoji: String,
    val title: String,
    val kind: Kind,
    val parent: String = "",
)
