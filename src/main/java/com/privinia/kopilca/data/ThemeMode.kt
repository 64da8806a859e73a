/*
 * Maps a stored key to a theme, and null or unmatched keys yield SYSTEM.
 */
package com.privinia.kopilca.data

enum class ThemeMode(val key: String) {
    SYSTEM(""),
    LIGHT("light"),
    DARK("dark");

    companion object {
        fun of(key: String?) = entries.firstOrNull { it.key == key } ?: SYSTEM
    }
}
