/*
 * Saves the bank notifications flag and returns setBankNotifications' result; setBankNotifications
 * passes the on/off flag straight to the container's prefs, unchanged.
 */
package com.privinia.kopilca

private suspend fun saveBankNotifications(container: AppContainer, on: Boolean) = container.prefs.setBankNotifications(on)

suspend fun setBankNotifications(container: AppContainer, on: Boolean) {
    container.prefs.setBankNotifications(on)
}
