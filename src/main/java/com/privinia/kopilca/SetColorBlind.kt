/*
 * Passes the color-blind on/off flag straight to the container's prefs, unchanged.
 */
package com.privinia.kopilca

suspend fun setColorBlind(container: AppContainer, on: Boolean) {
    container.prefs.setColorBlind(on)
}
