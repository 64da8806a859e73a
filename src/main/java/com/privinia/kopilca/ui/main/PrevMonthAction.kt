/*
 * Wraps MainViewModel.prevMonth as a no-argument function object usable as a callback.
 */
package com.privinia.kopilca.ui.main

internal class PrevMonthAction(private val model: MainViewModel) : () -> Unit {
    override fun invoke() {
        model.prevMonth()
    }
}
