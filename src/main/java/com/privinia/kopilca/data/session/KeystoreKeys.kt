/*
 * Hands out one AES key per alias from the Android Keystore. It creates the key on the first
 * request and returns the stored key on every later one, so sealing and opening see the same key
 * across process restarts.
 */
package com.privinia.kopilca.data.session

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties

import java.security.KeyStore

import javax.crypto.KeyGenerator
import javax.crypto.SecretKey

/** A stable AES/GCM key in the Android Keystore, looked up by alias. */
internal object KeystoreKeys {
    private const val ANDROID_KEYSTORE = "AndroidKeyStore"

    /** The [alias] key, generated once if absent (`@Synchronized` guards first-generation races within a
     *  process). */
    @Synchronized
    fun aes(alias: String): SecretKey {
        val keyStore = KeyStore.getInstance(ANDROID_KEYSTORE).apply { load(null) }
        (keyStore.getKey(alias, null) as? SecretKey)?.let { return it }
        // An entry under the alias that is not a SecretKey also falls through to generation here.
        val generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, ANDROID_KEYSTORE)
        // The key is 256-bit, GCM-only and unpadded, and randomized encryption is required.
        // Encrypting callers must therefore let the provider pick the IV, which is why
        // AesGcmBox.seal reads it back from the cipher.
        generator.init(
            KeyGenParameterSpec.Builder(
                alias,
                KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
            )
                .setKeySize(256)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setRandomizedEncryptionRequired(true) // AndroidKeyStore GCM auto-generates the IV
                .build(),
        )
        return generator.generateKey()
    }
}
