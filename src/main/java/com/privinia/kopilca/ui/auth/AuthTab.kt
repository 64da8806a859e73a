/*
 * Three auth form modes; AuthState starts on LOGIN by default.
 */
package com.privinia.kopilca.ui.auth

import com.privinia.kopilca.ui.Ru

enum class AuthTab {
    LOGIN, REGISTER, FORGOT;

    /** Подпись вкладки на переключателе. */
    val label: String get() = when (this) {
        LOGIN -> Ru.LOGIN
        REGISTER -> Ru.REGISTER
        FORGOT -> Ru.FORGOT
    }
}
