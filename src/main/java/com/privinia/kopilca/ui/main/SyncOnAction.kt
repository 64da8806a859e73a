/*
 * Turns sync on through onSync, passing true and no wipe (false), and ignores the message it
 * returns.
 */
package com.privinia.kopilca.ui.main

internal class SyncOnAction(
    private val onSync: suspend (Boolean, Boolean) -> String?,
) {
    suspend operator fun invoke() {
        onSync(true, false)
    }
}
