/*
 * The two questions MainActivity asks over the main screen after a sign-in: move the records made
 * as a guest into the account, and keep a copy on the server. Each answers once through its
 * callback; dismissing is not an answer, so the question stays until one is chosen.
 */
package com.privinia.kopilca.ui.main

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import com.privinia.kopilca.ui.Ru

/** [count] guest records: true moves them into the account. */
@Composable
fun AdoptGuestDialog(count: Int, onAnswer: (Boolean) -> Unit) {
    AlertDialog(
        onDismissRequest = {},
        title = HomeShellSlots.adoptTitle,
        text = { Text(Ru.ADOPT_TEXT.replace("{0}", count.toString())) },
        confirmButton = { TextButton(onClick = { onAnswer(true) }, content = HomeShellSlots.adoptYesButton) },
        dismissButton = { TextButton(onClick = { onAnswer(false) }, content = HomeShellSlots.adoptNoButton) },
    )
}

/** true keeps a copy on the server, false keeps the records on the phone only. */
@Composable
fun SyncConsentDialog(onAnswer: (Boolean) -> Unit) {
    AlertDialog(
        onDismissRequest = {},
        title = HomeShellSlots.syncAskTitle,
        text = HomeShellSlots.syncAskText,
        confirmButton = { TextButton(onClick = { onAnswer(true) }, content = HomeShellSlots.syncYesButton) },
        dismissButton = { TextButton(onClick = { onAnswer(false) }, content = HomeShellSlots.syncNoButton) },
    )
}
