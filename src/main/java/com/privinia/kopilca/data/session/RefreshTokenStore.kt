/*
 * Declares a per-account refresh-token store and builds the account string that all of its methods
 * take.
 */
package com.privinia.kopilca.data.session

import java.util.Locale

/**
 * Persists the **refresh token** across process deaths. [load] returns a stored token for [account] if
 * any exists. [RefreshTokenStore.account] scopes the store per deployment AND per account.
 */
interface RefreshTokenStore {
    /** The stored refresh token for [account], or null if none/unreadable. */
    fun load(account: String): String?

    /** Persist [refreshToken] for [account]; returns true only if it was written. */
    fun save(account: String, refreshToken: String): Boolean

    /** Remove any stored token for [account]. */
    fun delete(account: String)

    companion object {
        /** Scope a store entry to one account on one deployment. */
        fun account(baseUrl: String, email: String): String =
            baseUrl.trimEnd('/') + "|" + email.trim().lowercase(Locale.ROOT)
    }
}
