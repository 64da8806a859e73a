/*
 * Seals and opens local store contents through AesGcmBox, supplying the Keystore key for
 * KEY_ALIAS.
 */
package com.privinia.kopilca.data.local

import com.privinia.kopilca.data.session.AesGcmBox
import com.privinia.kopilca.data.session.KeystoreKeys

/** Ключ в Android Keystore. Обёртка над [AesGcmBox]. */
class KeystoreSealer : Sealer {
    private val box = AesGcmBox { KeystoreKeys.aes(KEY_ALIAS) }

    /**
     * Both directions pass the same ACCOUNT constant alongside the text.
     */
    override fun seal(plain: String): String = box.seal(ACCOUNT, plain)
    override fun open(sealed: String): String? = box.open(ACCOUNT, sealed)

    private companion object {
        const val KEY_ALIAS = "kopilka_data_v1"
        const val ACCOUNT = "local-entries"
    }
}
