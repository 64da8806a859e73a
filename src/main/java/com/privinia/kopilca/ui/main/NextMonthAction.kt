/*
 * Wraps MainViewModel.nextMonth as a no-argument function object usable as a callback.
 */
package com.privinia.kopilca.ui.main

internal class NextMonthAction(private val model: MainViewModel) : () -> Unit {
    override fun invoke() {
        model.nextMonth()
    }
}
