package com.privinia.kopilca.data.api

import kotlinx.serialization.Serializable

/** Тело запроса входа. */
@Serializable
data class LoginIn(val email: String, val password: String, val device: String)
