/*
 * Passes the language string straight to the container's prefs without validation.
 */
package com.privinia.kopilca

suspend fun setLanguage(container: AppContainer, language: String) {
    container.prefs.setLanguage(language)
}
