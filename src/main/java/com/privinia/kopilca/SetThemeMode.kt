/*
 * Saves the chosen ThemeMode through the container's prefs; callable only from a coroutine.
 */
package com.privinia.kopilca

import com.privinia.kopilca.data.ThemeMode

private suspend fun saveTheme(container: AppContainer, theme: ThemeMode) {
    container.prefs.setTheme(theme)
}
