/*
 * Sealed set of app-level screens for routing, with onboarding and terms version constants
 * alongside.
 */
package com.privinia.kopilca.ui

import com.privinia.kopilca.data.local.LocalStore

/** App-level screen routing. */
sealed interface Screen {
    data object Loading : Screen
    data object Onboarding : Screen
    data class Auth(val message: String = "", val canGoBack: Boolean = false) : Screen
    data class Main(val account: String?, val askSync: Boolean = false, val guestRecords: Int = 0) : Screen {
        /**
         * Yields "guest" when account is null or LocalStore.profileOf returns null.
         */
        val profile: String get() = account?.let { LocalStore.profileOf(it) } ?: "guest"
    }
}

const val ONBOARDING_VERSION = 2
const val TERMS_VERSION = 1
