/*
 * Exposes MainViewModel.syncNow as a no-argument callback.
 */
package com.privinia.kopilca.ui.main

internal class SyncNowAction(private val receiver: MainViewModel) : () -> Unit {
    override fun invoke() =
        receiver.syncNow()
}
