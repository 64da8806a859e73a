/*
 * Deletes the account with the typed password and the wipe choice, then closes the dialog or shows
 * the error.
 */
package com.privinia.kopilca.ui.main

import androidx.compose.runtime.MutableState

internal class DeleteAccountAction(
    private val onDelete: suspend (String, Boolean) -> String?,
    private val onClose: () -> Unit,
    private val password: MutableState<String>,
    private val wipe: MutableState<Boolean>,
    private val busy: MutableState<Boolean>,
    private val error: MutableState<String?>,
) {
    suspend operator fun invoke() {
        // The code treats a null result as success, and any string as the message to show.
        val result = onDelete(password.value, wipe.value)
        // Cleared once onDelete returns, whatever the outcome.
        busy.value = false
        if (result == null) {
            // Only on success is the password reset and the dialog closed.
            password.value = ""
            onClose()
        } else {
            // On failure the typed password is kept.
            error.value = result
        }
    }
}
