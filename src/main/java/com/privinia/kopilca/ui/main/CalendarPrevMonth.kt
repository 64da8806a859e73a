/*
 * Wraps MainViewModel.prevMonth as a no-argument function value for callbacks.
 */
package com.privinia.kopilca.ui.main

internal class CalendarPrevMonth(private val receiver: MainViewModel) : () -> Unit {
    override fun invoke() { receiver.prevMonth() }
}
