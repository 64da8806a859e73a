/*
 * Maps a stored key to a mode, and null or unmatched keys yield UNSET.
 */
package com.privinia.kopilca.data

enum class Mode(val key: String) {
    UNSET(""),
    GUEST("guest"),
    ACCOUNT("account");

    companion object {
        fun of(key: String?) = entries.firstOrNull { it.key == key } ?: UNSET
    }
}
