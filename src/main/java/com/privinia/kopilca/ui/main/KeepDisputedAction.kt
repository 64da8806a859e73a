/*
 * Wraps MainViewModel.keepDisputed as a no-argument function value for callbacks.
 */
package com.privinia.kopilca.ui.main

internal class KeepDisputedAction(private val receiver: MainViewModel) : () -> Unit {
    override fun invoke() { receiver.keepDisputed() }
}
