/*
 * Hands the currency code to prefs as is; nothing checks it here.
 */
package com.privinia.kopilca

private suspend fun saveCurrency(container: AppContainer, code: String) = container.prefs.setCurrency(code)
