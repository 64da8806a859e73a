/*
 * Immutable auth form state: active tab, field inputs, busy flag, and a message treated as an
 * error by default.
 */
package com.privinia.kopilca.ui.auth

data class AuthState(
    val tab: AuthTab = AuthTab.LOGIN,
    val email: String = "",
    val password: String = "",
    val password2: String = "",
    val name: String = "",
    val showPassword: Boolean = false,
    val busy: Boolean = false,
    val message: String = "",
    val errorFlag: Boolean = true,
)
