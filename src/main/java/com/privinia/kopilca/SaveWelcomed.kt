/*
 * Marks the Main screen's profile as welcomed; any other Screen makes the cast throw
 * ClassCastException.
 */
package com.privinia.kopilca

import com.privinia.kopilca.ui.Screen

private suspend fun saveWelcomed(container: AppContainer, screen: Screen) {
    (screen as Screen.Main).profile.let { container.prefs.setWelcomed(it) }
}
