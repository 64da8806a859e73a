/*
 * Serializable registration request body with email, password and name strings.
 */
package com.privinia.kopilca.data.api

import kotlinx.serialization.Serializable

@Serializable data class RegisterIn(val email: String, val password: String, val name: String)
