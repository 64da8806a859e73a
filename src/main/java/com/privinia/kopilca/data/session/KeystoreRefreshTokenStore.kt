/*
 * Implements RefreshTokenStore on a private SharedPreferences file, keeping each token only as an
 * AesGcmBox envelope under the account's hashed entry name. Every seal and open runs under one
 * shared lock, while deletion touches only the preferences. load treats failures in two ways: a
 * thrown exception leaves the entry in place and returns null, whereas an entry that fails to
 * decode or authenticate is removed.
 */
package com.privinia.kopilca.data.session

import android.content.Context
import android.content.SharedPreferences

import androidx.core.content.edit

import javax.crypto.SecretKey

/**
 * Persists the account's refresh token AES/GCM-encrypted under a non-extractable key in the Android Keystore
 * ([KEY_ALIAS]). The key is generated without user authentication.
 *
 * The stored entry name is a hex SHA-256 of the account (no raw URL/email), and the account is bound as
 * AAD, so a token sealed for one account cannot be opened for another. Writes are committed synchronously.
 */
class KeystoreRefreshTokenStore(context: Context) : RefreshTokenStore {

    private val prefs: SharedPreferences =
        context.applicationContext.getSharedPreferences(FILE, Context.MODE_PRIVATE)

    /**
     * The key is resolved on each seal or open, so constructing the store never touches the
     * Keystore.
     */
    private val box = AesGcmBox(::secretKey)

    override fun load(account: String): String? {
        val entry = AesGcmBox.entryName(account)
        // This local holds the stored envelope.
        val sealed = prefs.getString(entry, null) ?: return null
        val plain = try {
            synchronized(LOCK) { box.open(account, sealed) }
        } catch (e: Exception) {
            return null // Keystore unavailable / key invalidated in this context — treat as absent, never crash
        }
        if (plain == null) {
            prefs.edit(commit = true) { remove(entry) } // self-heal a corrupt/unopenable entry
        }
        return plain
    }

    override fun save(account: String, refreshToken: String): Boolean {
        return try {
            val sealed = synchronized(LOCK) { box.seal(account, refreshToken) }
            // Returns commit's result, so a failed disk write also yields false.
            prefs.edit().putString(AesGcmBox.entryName(account), sealed).commit() // synchronous write
        } catch (e: Throwable) {
            false // any Keystore/seal failure is reported as not saved
        }
    }

    override fun delete(account: String) {
        prefs.edit(commit = true) { remove(AesGcmBox.entryName(account)) } // synchronous write
    }

    /** The stable key, resolved via [KeystoreKeys.aes]. */
    private fun secretKey(): SecretKey = KeystoreKeys.aes(KEY_ALIAS)

    private companion object {
        const val FILE = "kopilka_session"
        const val KEY_ALIAS = "kopilka_refresh_token_v1"
        val LOCK = Any() // one process-wide lock shared by all instances so Keystore ops never interleave
    }
}
