/*
 * Wraps confirmImport of a MainViewModel as a no-argument function object.
 */
package com.privinia.kopilca.ui.main

internal class ConfirmImportAction(private val receiver: MainViewModel) : () -> Unit {
    override fun invoke() = receiver.confirmImport()
}
