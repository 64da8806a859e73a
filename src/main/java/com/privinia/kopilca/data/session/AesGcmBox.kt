/*
 * Seals and opens account-scoped strings with AES/GCM. seal encrypts under an IV the provider
 * draws and packs version, IV and ciphertext-plus-tag into one base64 string. open reverses that
 * and turns decode, shape and authentication failures into null. The key is fetched through the
 * supplied function on every call rather than held, and entryName gives callers a fixed-length
 * name to file each sealed value under.
 */
package com.privinia.kopilca.data.session

import java.security.MessageDigest
import java.util.Base64

import javax.crypto.AEADBadTagException
import javax.crypto.Cipher
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

/**
 * AES/GCM seal/open with a fixed envelope `version:byte | iv:12 | ciphertext+tag`, base64-encoded, per
 * account, with the account bound as AAD (a token sealed for one account cannot be opened for another).
 */
internal class AesGcmBox(private val key: () -> SecretKey) {

    fun seal(account: String, plain: String): String {
        val cipher = Cipher.getInstance(TRANSFORMATION)
        cipher.init(Cipher.ENCRYPT_MODE, key()) // provider generates a random 12-byte IV
        cipher.updateAAD(aad(account))
        val ciphertext = cipher.doFinal(plain.toByteArray(Charsets.UTF_8)) // ciphertext || tag
        val iv = cipher.iv
        require(iv.size == IV_BYTES) { "unexpected IV size" }
        val envelope = byteArrayOf(VERSION) + iv + ciphertext
        return Base64.getEncoder().encodeToString(envelope)
    }

    /** Returns the plaintext, or null on any failure (malformed, wrong key/account, tampered). */
    fun open(account: String, box: String): String? {
        val envelope = try {
            Base64.getDecoder().decode(box)
        } catch (e: IllegalArgumentException) {
            return null
        }
        // version byte + IV + tag, plus at least one ciphertext byte
        if (envelope.size <= 1 + IV_BYTES + TAG_BITS / 8 || envelope[0] != VERSION) return null
        val cipher = Cipher.getInstance(TRANSFORMATION)
        // Bytes 1 to 12 of the envelope are the IV. Failures from key lookup or init are not
        // caught here and reach the caller.
        cipher.init(Cipher.DECRYPT_MODE, key(), GCMParameterSpec(TAG_BITS, envelope, 1, IV_BYTES))
        cipher.updateAAD(aad(account))
        return try {
            // Ciphertext and tag start at offset 13, so a 30-byte envelope passes 17 bytes to
            // doFinal: one ciphertext byte and the 16-byte tag.
            String(cipher.doFinal(envelope, 1 + IV_BYTES, envelope.size - 1 - IV_BYTES), Charsets.UTF_8)
        } catch (e: AEADBadTagException) {
            null // wrong key/account or tampered
        }
    }

    private fun aad(account: String): ByteArray = "kopilka-refresh-v1|$account".toByteArray(Charsets.UTF_8)

    companion object {
        const val TRANSFORMATION = "AES/GCM/NoPadding"
        private const val VERSION: Byte = 1
        private const val IV_BYTES = 12
        private const val TAG_BITS = 128

        /** A fixed-length store entry name per account (hex SHA-256) — no raw URL/email in the XML. */
        fun entryName(account: String): String {
            val digest = MessageDigest.getInstance("SHA-256").digest(account.toByteArray(Charsets.UTF_8))
            // "%02x" always gives two digits per byte, so the 32 digest bytes become 64 lowercase
            // hex digits and every name is 66 characters long.
            return "r_" + digest.joinToString("") { "%02x".format(it) }
        }
    }
}
