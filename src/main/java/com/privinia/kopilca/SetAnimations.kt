/*
 * Passes the animations on/off flag straight to the container's prefs, unchanged.
 */
package com.privinia.kopilca

suspend fun setAnimations(container: AppContainer, on: Boolean) {
    container.prefs.setAnimations(on)
}
