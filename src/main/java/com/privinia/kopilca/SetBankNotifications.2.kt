/*
 * Passes the bank-notifications on/off flag straight to the container's prefs, unchanged.
 */
package com.privinia.kopilca

suspend fun setBankNotifications(container: AppContainer, on: Boolean) {
    container.prefs.setBankNotifications(on)
}
