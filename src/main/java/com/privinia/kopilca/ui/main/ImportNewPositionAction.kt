/*
 * Wraps importNewPosition of a MainViewModel as a no-argument function object.
 */
package com.privinia.kopilca.ui.main

internal class ImportNewPositionAction(private val receiver: MainViewModel) : () -> Unit {
    override fun invoke() = receiver.importNewPosition()
}
