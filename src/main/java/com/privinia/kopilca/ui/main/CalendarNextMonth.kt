/*
 * Wraps MainViewModel.nextMonth as a no-argument function value for callbacks.
 */
package com.privinia.kopilca.ui.main

internal class CalendarNextMonth(private val receiver: MainViewModel) : () -> Unit {
    override fun invoke() { receiver.nextMonth() }
}
