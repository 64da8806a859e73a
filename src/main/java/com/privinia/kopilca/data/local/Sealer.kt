/*
 * Contract for turning store text into sealed text and back.
 */
package com.privinia.kopilca.data.local

/** Шифрование и расшифровка содержимого хранилища. */
interface Sealer {
    fun seal(plain: String): String
    fun open(sealed: String): String?
}
