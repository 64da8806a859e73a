/*
 * Being file-private, this saveTheme doesn't clash with its same-named twin.
 */
package com.privinia.kopilca

import com.privinia.kopilca.data.ThemeMode

private suspend fun saveTheme(container: AppContainer, theme: ThemeMode) { container.prefs.setTheme(theme) }
