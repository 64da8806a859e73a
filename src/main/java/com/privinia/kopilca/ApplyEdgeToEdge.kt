/*
 * Makes the activity draw behind transparent system bars, with icon contrast taken from the
 * caller's dark flag.
 */
package com.privinia.kopilca

import android.graphics.Color
import androidx.activity.SystemBarStyle
import androidx.activity.enableEdgeToEdge

// Стиль статус- и нав-бара выбирается по флагу dark, а не по системной теме.
// DARK = светлые иконки (на тёмном фоне).
private fun MainActivity.applyEdgeToEdge(dark: Boolean) {
    val bar = if (dark)
        SystemBarStyle.dark(Color.TRANSPARENT)
    else
        SystemBarStyle.light(Color.TRANSPARENT, Color.TRANSPARENT)
    // One style object is passed for both bars, so status and navigation icons always switch
    // together.
    enableEdgeToEdge(statusBarStyle = bar, navigationBarStyle = bar)
}
