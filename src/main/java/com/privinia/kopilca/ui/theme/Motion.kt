/*
 * Shared animation durations in milliseconds, ordered from quickest to slowest.
 */
package com.privinia.kopilca.ui.theme

/**
 * Длительности анимаций (мс).
 */
object Motion {
    const val FAST = 150
    const val NORMAL = 220
    const val SLOW = 450
}
