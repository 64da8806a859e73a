/*
 * Turns sync off through onSync, passing false and the wipe choice, then closes the dialog or
 * stores the error.
 */
package com.privinia.kopilca.ui.main

import androidx.compose.runtime.MutableState

internal class SyncOffAction(
    private val onSync: suspend (Boolean, Boolean) -> String?,
    private val onClose: () -> Unit,
    private val wipe: MutableState<Boolean>,
    private val busy: MutableState<Boolean>,
    private val error: MutableState<String?>,
) {
    suspend operator fun invoke() {
        val result = onSync(false, wipe.value)
        // Reset once onSync returns, on either outcome.
        busy.value = false
        // A null result counts as success, while a non-null string goes into error and the dialog
        // stays open.
        if (result == null) {
            onClose()
        } else {
            error.value = result
        }
    }
}
