/*
 * Saves the bank notifications flag and returns setBankNotifications' result.
 */
package com.privinia.kopilca

private suspend fun saveBankNotifications(container: AppContainer, on: Boolean) = container.prefs.setBankNotifications(on)
