/*
 * Calls onSync with true and false and ignores the message it returns.
 */
package com.privinia.kopilca.ui.main

internal class SettingsSyncAction(
    private val onSync: suspend (Boolean, Boolean) -> String?,
) {
    suspend operator fun invoke() {
        onSync(true, false)
    }
}
