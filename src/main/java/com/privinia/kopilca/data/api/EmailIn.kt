/*
 * Serializable payload wrapping one email string, which has no default and so must be present when
 * decoding.
 */
package com.privinia.kopilca.data.api

import kotlinx.serialization.Serializable

@Serializable data class EmailIn(val email: String)
