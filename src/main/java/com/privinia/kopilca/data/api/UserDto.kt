/*
 * Serializable account as the server describes it; only the email is read.
 */
package com.privinia.kopilca.data.api

import kotlinx.serialization.Serializable

@Serializable
data class UserDto(val email: String = "", val name: String = "")
