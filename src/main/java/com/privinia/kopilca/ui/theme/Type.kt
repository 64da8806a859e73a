/*
 * Builds the Inter font family from four bundled weights and a Material3 type scale that
 * KopilkaTheme installs. Every role is made by one helper from size, line height, weight and
 * tracking, so all styles share the same family.
 */
package com.privinia.kopilca.ui.theme

import androidx.compose.material3.Typography
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

import com.privinia.kopilca.R

/**
 * Maps each font resource to the weight it is registered under; the type scale below uses only
 * these four weights.
 */
val Inter = FontFamily(
    Font(R.font.inter_regular, FontWeight.Normal),
    Font(R.font.inter_medium, FontWeight.Medium),
    Font(R.font.inter_semibold, FontWeight.SemiBold),
    Font(R.font.inter_bold, FontWeight.Bold),
)

/**
 * Every argument is in sp, and spacing defaults to 0.0, so only the larger roles pass negative
 * tracking; displayLarge, for example, tightens by -1.0 sp at 52 sp on a 60 sp line.
 */
private fun style(size: Int, line: Int, weight: FontWeight, spacing: Double = 0.0) =
    TextStyle(
        fontFamily = Inter,
        fontSize = size.sp,
        lineHeight = line.sp,
        fontWeight = weight,
        letterSpacing = spacing.sp,
    )

/** Type scale set in Inter. */
val KopilkaTypography = Typography(
    displayLarge = style(52, 60, FontWeight.SemiBold, -1.0),
    displayMedium = style(44, 52, FontWeight.SemiBold, -0.8),
    displaySmall = style(40, 48, FontWeight.SemiBold, -0.8),
    headlineLarge = style(32, 40, FontWeight.SemiBold, -0.5),
    headlineMedium = style(28, 34, FontWeight.SemiBold, -0.4),
    headlineSmall = style(24, 30, FontWeight.Bold, -0.3),
    titleLarge = style(22, 28, FontWeight.SemiBold, -0.2),
    titleMedium = style(17, 24, FontWeight.SemiBold, -0.1),
    titleSmall = style(15, 20, FontWeight.SemiBold),
    bodyLarge = style(16, 24, FontWeight.Normal),
    bodyMedium = style(14, 20, FontWeight.Normal),
    bodySmall = style(13, 18, FontWeight.Normal),
    labelLarge = style(15, 20, FontWeight.Medium),
    labelMedium = style(13, 16, FontWeight.Medium),
    labelSmall = style(11, 14, FontWeight.Medium),
)
