/*
 * Serializable request body that carries a single password string.
 */
package com.privinia.kopilca.data.api

import kotlinx.serialization.Serializable

@Serializable data class PasswordIn(val password: String)
