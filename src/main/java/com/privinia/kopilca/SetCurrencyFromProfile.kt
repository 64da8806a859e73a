/*
 * Same write as the other saveCurrency, but the block body returns Unit.
 */
package com.privinia.kopilca

private suspend fun saveCurrency(container: AppContainer, code: String) { container.prefs.setCurrency(code) }
