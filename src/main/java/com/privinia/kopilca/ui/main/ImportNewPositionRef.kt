/*
 * Wraps importNewPosition of a MainViewModel as a no-argument function object.
 */
package com.privinia.kopilca.ui.main

import kotlin.Unit
import kotlin.jvm.functions.Function0

internal class ImportNewPositionRef(private val receiver: MainViewModel) : Function0<Unit> {
    override fun invoke() = receiver.importNewPosition()
}
