/*
 * Three auth form modes; AuthState starts on LOGIN by default.
 */
package com.privinia.kopilca.ui.auth

enum class AuthTab { LOGIN, REGISTER, FORGOT }
