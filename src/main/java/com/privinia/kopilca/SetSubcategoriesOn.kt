/*
 * Passes the subcategories on/off flag straight to the container's prefs, unchanged.
 */
package com.privinia.kopilca

suspend fun setSubcategoriesOn(container: AppContainer, on: Boolean) {
    container.prefs.setSubcategoriesOn(on)
}
