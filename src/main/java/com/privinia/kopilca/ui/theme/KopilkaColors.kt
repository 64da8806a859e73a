package com.privinia.kopilca.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * Палитра экранов.
 */
data class KopilkaColors(
    val income: Color,
    val expense: Color,
    val muted: Color,
    val card: Color,
    val bg: Color,
    val isDark: Boolean,
    val teal: Color = Color(0xFF22AB94),
    val gold: Color = Color(0xFFF2B33D),
    /** Заливка доходов; по умолчанию совпадает с [income]. */
    val primary: Color = income,
    /** Цвет контуров лица. */
    val faceInk: Color = Color(0xFF1B1D22),
) {
    /** Брови/усы лица (в тёмной теме — светлый серый, в светлой — faceInk). */
    val brow: Color get() = if (isDark) Color(0xFFD1D4DC) else faceInk
    /** Лёгкая подложка muted. */
    val soft: Color get() = muted.copy(alpha = if (isDark) 0.16f else 0.10f)
    /** Фон бегунка: в тёмной теме — тёмно-серый, в светлой — белый. */
    val thumb: Color get() = if (isDark) Color(0xFF3B4150) else Color.White
    /** Лёгкая подложка доходов. */
    val incomeSoft: Color get() = income.copy(alpha = if (isDark) 0.16f else 0.12f)
    /** Лёгкая подложка расходов. */
    val expenseSoft: Color get() = expense.copy(alpha = if (isDark) 0.16f else 0.10f)
}
