/*
 * Defines the app's color palettes and installs them, together with shapes and typography, for
 * Compose content. KopilkaTheme picks the light or dark custom palette and optionally remaps it
 * for color blindness. It then builds a Material3 color scheme whose background and surface roles
 * come from that palette, and publishes the palette and the animation flag through composition
 * locals around MaterialTheme. Composables read LocalKopilkaColors for the custom palette and
 * MaterialTheme for the standard roles, while categoryColor maps category keys to accents through
 * Categories.
 */
package com.privinia.kopilca.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.privinia.kopilca.data.model.Categories
import com.privinia.kopilca.data.model.Kind

/** When true, KopilkaTheme defaults to dark regardless of the system setting. */
const val DARK_ONLY = false

// Category accent palette; categoryColor picks an entry by the category's position.
val CategoryPalette: List<Color> = listOf(
    Color(0xFF5B8DEF),
    Color(0xFFF2B33D),
    Color(0xFF2E9E6B),
    Color(0xFF8E7CF0),
    Color(0xFFE8628C),
    Color(0xFF22AB94),
    Color(0xFFF08A4B),
    Color(0xFF4DB6E8),

    Color(0xFFA3C93A),
    Color(0xFFC27BD9),
    Color(0xFFD9A066),
    Color(0xFF3F6FBF),
    Color(0xFFE57373),
    Color(0xFF26C6DA),
    Color(0xFFE040FB),
    Color(0xFF7986CB),
)

// Colors offered for account dots.
val accountDots: List<Color> = listOf(
    Color(0xFF2E9E6B),
    Color(0xFFF2B33D),
    Color(0xFF2962FF),
    Color(0xFF8E7CF0),
    Color(0xFFE8628C),
    Color(0xFF9AA0A6),
)

/**
 * Green serves as the light Material primary, while GreenDark is both the dark Material primary
 * and the dark palette's first color.
 */
private val Green = Color(0xFF2E9E6B)
private val GreenDark = Color(0xFF4CC38A)

/**
 * Only positional colors and the dark flag are passed here, so the remaining KopilkaColors fields
 * keep their defaults; the dark palette below overrides primary by name.
 */
private val LightColors = KopilkaColors(
    Color(0xFF1F8A5B),
    Color(0xFFE5484D),
    Color(0xFF555966),
    Color.White,
    Color(0xFFF0F3F5),
    false,
)
private val DarkColors = KopilkaColors(
    GreenDark,
    Color(0xFFF23645),
    Color(0xFF9598A3),
    Color(0xFF1E222D),
    Color(0xFF131722),
    true,
    // Filled elements use a deeper green than the accent.
    primary = Color(0xFF1F8A5B),
)

val GlowGreen = Color(0xFF1FA463)

/** Holds the current theme's custom palette. */
val LocalKopilkaColors = staticCompositionLocalOf { LightColors }

/** Whether animations play; defaults to on. */
val LocalAnimations = staticCompositionLocalOf { true }

/** Color for a category by its root's position among expense then income categories,
 *  wrapping the palette; unknown keys get the first color. */
fun categoryColor(key: String): Color {
    val root = Categories.root(key)
    // Expense categories come first, so an income root's index is offset by the expense count; a
    // root at combined index 17 gets 17 % 16 = 1, the second palette color.
    val idx = (Categories.of(Kind.EXPENSE) + Categories.of(Kind.INCOME)).indexOfFirst { it.key == root }
    // A missing root makes indexOfFirst return -1, and Kotlin's -1 % 16 is -1, so without clamping
    // to 0 the palette lookup would throw.
    val safe = idx.coerceAtLeast(0)
    return CategoryPalette[safe % CategoryPalette.size]
}

/** Swaps the green/red pair for blue/orange so the palette reads under red-green color blindness. */
private fun KopilkaColors.colorBlind(): KopilkaColors =
    if (isDark) copy(
        Color(0xFF5B9BF5),
        Color(0xFFF59A3C),
        primary = Color(0xFF2F6FD6),
    ) else copy(
        Color(0xFF1A66D2),
        Color(0xFFD9650B),
        primary = Color(0xFF1A66D2),
    )

/**
 * Callers can force dark mode, color blindness and animations; the dark default consults the
 * system only when DARK_ONLY is false.
 */
@Composable
fun KopilkaTheme(
    dark: Boolean = if (DARK_ONLY) true else isSystemInDarkTheme(),
    colorBlind: Boolean = false,
    animations: Boolean = true,
    content: @Composable () -> Unit,
) {
    // The color-blind remapping runs after the light/dark choice because colorBlind picks its
    // replacement colors from the palette's isDark flag.
    val colors = (if (dark) DarkColors else LightColors)
        .let { if (colorBlind) it.colorBlind() else it }

    // Material3's generic roles borrow from the custom palette so default Material components
    // match the app's surfaces.
    val scheme = if (dark) {
        // Only the roles set here differ from Material's dark defaults; the low and standard
        // containers reuse card, so elevated Material surfaces look like the app's cards.
        darkColorScheme(
            primary = GreenDark,
            onPrimary = Color(0xFF06261A),
            secondaryContainer = Color(0xFF1E3A2C), onSecondaryContainer = Color(0xFFCDEEDC),
            background = colors.bg, onBackground = Color(0xFFD1D4DC),
            surface = colors.card, onSurface = Color(0xFFD1D4DC),
            surfaceContainerLow = colors.card,
            surfaceContainer = colors.card,
            surfaceContainerHigh = Color(0xFF2A2E39),
        )
    } else {
        // Light counterpart with the same role mapping and Green as primary.
        lightColorScheme(
            primary = Green,
            onPrimary = Color.White,
            secondaryContainer = Color(0xFFDDF1E6), onSecondaryContainer = Color(0xFF0E3B26),
            background = colors.bg, onBackground = Color(0xFF131722),
            surface = colors.card, onSurface = Color(0xFF131722),
            surfaceContainerLow = colors.card,
            surfaceContainer = colors.card,
            surfaceContainerHigh = Color(0xFFE9EDF0),
        )
    }

    // The custom locals wrap MaterialTheme, so both they and the Material theme are visible to
    // everything in content.
    CompositionLocalProvider(
        LocalKopilkaColors provides colors,
        LocalAnimations provides animations,
    ) {
        // LocalContentColor is set inside MaterialTheme because MaterialTheme.colorScheme resolves
        // there to the scheme just installed; outside it, it would read whatever scheme the
        // caller's tree had.
        MaterialTheme(
            colorScheme = scheme,
            shapes = Shapes(
                small = RoundedCornerShape(10.dp),
                medium = RoundedCornerShape(16.dp),
                large = RoundedCornerShape(24.dp),
            ),
            typography = KopilkaTypography,
        ) {
            // Default text/icon color follows the scheme's onSurface.
            CompositionLocalProvider(
                LocalContentColor provides MaterialTheme.colorScheme.onSurface,
                content = content,
            )
        }
    }
}
