/*
 * Four animated bottom-navigation icons, each of which replays a short animation when its trigger
 * integer changes, but only if the trigger is nonzero and LocalAnimations is true. Each icon
 * remembers an Animatable across recompositions. A LaunchedEffect keyed on the trigger drives that
 * value, and the drawing code reads it, so every frame of the animation is redrawn. The wallet,
 * scales and calendar icons paint on a Canvas sized to a 24-unit grid, while the gear rotates a
 * stock Icon through graphicsLayer.
 */
package com.privinia.kopilca.ui.main

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalContentColor
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.scale
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.rememberVectorPainter
import androidx.compose.ui.unit.dp
import com.privinia.kopilca.ui.theme.KopilkaIcons
import com.privinia.kopilca.ui.theme.LocalAnimations
import kotlinx.coroutines.launch
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.sin

/** Кошелёк — монетка падает в кошелёк и он «вздыхает». */
@Composable
fun WalletNavIcon(trigger: Int) {
    // Rests at 1f, and only values below 1 draw the coin, so nothing is drawn until a trigger
    // fires.
    val drop = remember { Animatable(1f) }
    val squash = remember { Animatable(1f) }
    val animations = LocalAnimations.current
    LaunchedEffect(trigger) {
        // A zero trigger or disabled animations leave the icon static, so nothing plays on first
        // composition.
        if (trigger == 0 || !animations) return@LaunchedEffect
        drop.snapTo(0f)
        drop.animateTo(1f, tween(380, easing = FastOutSlowInEasing))
        // animateTo suspends, so the squash starts only after the coin has finished its 380 ms
        // move.
        squash.snapTo(0.86f)
        squash.animateTo(1f, spring(dampingRatio = 0.5f, stiffness = 1500f))
    }
    val tint = LocalContentColor.current
    val painter = rememberVectorPainter(KopilkaIcons.wallet)
    Canvas(Modifier.size(28.dp, 24.dp)) {
        // Unit is a 24th of the width, so on the 28 dp canvas one unit is about 1.17 dp.
        val unit = size.width / 24f
        if (drop.value < 1f) {
            // The centre x works out to 13 × drop units, from 0 up to 13 units at a fixed y of 17,
            // while alpha fades from 1 toward 0.4.
            val fall = (drop.value * 13f - 2f) * unit
            drawCircle(
                color = tint,
                radius = 2.6f * unit,
                center = Offset(fall + unit * 2f, 17f * unit),
                alpha = 1f - drop.value * 0.6f,
            )
        }
        // Pivoting at the bottom centre keeps the base fixed, so at 0.86 the wallet is 86% tall
        // and sits on the same baseline.
        val pivot = Offset(size.width / 2f, size.height)
        scale(1f, squash.value, pivot) {
            with(painter) { draw(size, colorFilter = ColorFilter.tint(tint)) }
        }
    }
}

/** Весы — «взвешивают» при входе: балка повисает на весу. */
@Composable
fun ScalesNavIcon(trigger: Int, selected: Boolean) {
    val tilt = remember { Animatable(0f) }
    val animations = LocalAnimations.current
    // Keying on selected too means deselection cancels any swing and eases the beam back to 0°
    // over 300 ms.
    LaunchedEffect(trigger, selected) {
        if (!selected) {
            tilt.animateTo(0f, tween(300))
            return@LaunchedEffect
        }
        if (trigger == 0 || !animations) return@LaunchedEffect
        tilt.snapTo(0f)
        tilt.animateTo(-16f, tween(160))
        // A low damping ratio makes the beam overshoot. It settles at 14°, not 0°, so it stays
        // tilted while selected.
        tilt.animateTo(14f, spring(dampingRatio = 0.35f, stiffness = 200f))
    }
    val tint = LocalContentColor.current
    Canvas(Modifier.size(24.dp)) {
        val unit = size.width / 24f
        val stroke = 1.8f * unit
        val center = Offset(12f * unit, 5f * unit)
        // стойки
        drawLine(tint, center, Offset(12f * unit, 20f * unit), stroke, StrokeCap.Round)
        drawLine(tint, Offset(7f * unit, 20.5f * unit),
            Offset(17f * unit, 20.5f * unit), stroke * 1.2f, StrokeCap.Round)
        drawCircle(tint, 1.6f * unit, center)
        // вращающаяся балка
        val rad = Math.toRadians(tilt.value.toDouble())
        val half = 8.5f * unit
        val dx = (cos(rad) * half).toFloat()
        val dy = (sin(rad) * half).toFloat()
        val left = Offset(center.x - dx, center.y - dy)
        val right = Offset(center.x + dx, center.y + dy)
        drawLine(tint, left, right, stroke, StrokeCap.Round)
        // чаши (дуги)
        for (corner in listOf(left, right)) {
            drawPan(corner, unit, tint, stroke)
        }
    }
}

/**
 * Two strings run 7 units down to ±3.6 units, and a filled, stroked half-ellipse hangs below them.
 * Sweeping 0° to 180° in screen coordinates traces the lower half, 0.7 × arc ≈ 2.5 units deep.
 */
private fun DrawScope.drawPan(hook: Offset, u: Float, color: Color, w: Float) {
    val bottom = hook.y + 7f * u
    val arc = 3.6f * u
    drawLine(color, hook, Offset(hook.x - arc, bottom), w * 0.6f, StrokeCap.Round)
    drawLine(color, hook, Offset(hook.x + arc, bottom), w * 0.6f, StrokeCap.Round)
    val path = Path()
    val rect = Rect(hook.x - arc, bottom - 0.7f * arc, hook.x + arc, bottom + 0.7f * arc)
    path.arcTo(rect, 0f, 180f, forceMoveTo = true)
    path.close()
    drawPath(path, color)
    drawPath(path, color, style = Stroke(width = w * 0.5f))
}

/** Шестерёнка — медленно провернулась. */
@Composable
fun GearNavIcon(trigger: Int) {
    val turn = remember { Animatable(0f) }
    val animations = LocalAnimations.current
    LaunchedEffect(trigger) {
        if (trigger == 0 || !animations) return@LaunchedEffect
        // Adds 180° to the current angle instead of resetting it, so turns accumulate across
        // triggers.
        launch {
            turn.animateTo(turn.value + 180f, tween(650, easing = FastOutSlowInEasing))
        }
    }
    Icon(
        KopilkaIcons.settings,
        null,
        modifier = Modifier.graphicsLayer { rotationZ = turn.value },
    )
}

/** Календарь — страницы листаются. */
@Composable
fun CalendarNavIcon(trigger: Int) {
    val flip = remember { Animatable(0f) }
    val animations = LocalAnimations.current
    LaunchedEffect(trigger) {
        if (trigger == 0 || !animations) return@LaunchedEffect
        flip.snapTo(0f)
        // Each pass flips 0→1 and then snaps to 0, which hides the page between the two flips.
        repeat(2) {
            flip.animateTo(1f, tween(260, easing = FastOutSlowInEasing))
            flip.snapTo(0f)
        }
    }
    val tint = LocalContentColor.current
    Canvas(Modifier.size(28.dp, 24.dp)) {
        // Unit comes from the height here, and the drawing is centred horizontally in the wider
        // canvas.
        val u = size.height / 24f
        val cx = size.width / 2f
        val left = cx - 9.5f * u
        val right = cx + 9.5f * u
        val top = 4f * u
        val bottom = 21.5f * u
        val band = 9f * u
        val radius = CornerRadius(2.5f * u, 2.5f * u)
        // корпус
        drawRoundRect(tint, Offset(left, top),
            Size(right - left, bottom - top), radius,
            style = Stroke(width = 2f * u))
        drawRoundRect(tint, Offset(left, top),
            Size(right - left, band - top), radius)
        // The filled header's rounded bottom corners are squared off by this 2-unit strip just
        // above the band.
        drawRect(tint, Offset(left, band - 2f * u), Size(right - left, 2f * u))
        // кольца
        for (offset in listOf(-4.5f, 4.5f)) {
            val ox = cx + offset * u
            drawLine(tint, Offset(ox, 1.5f * u), Offset(ox, 6f * u),
                strokeWidth = 2.2f * u, cap = StrokeCap.Round)
        }
        // перелистываемая страница
        if (flip.value > 0f) {
            val page = flip.value
            // Page height is 21.5 − 1.5 − 9 = 11 units. At page 0.25, cos(π/4) gives about 7.8
            // units hanging downward, at 0.5 it gives zero, and at 0.75 about −7.8 units rising
            // above the band.
            val sweep = (bottom - 1.5f * u - band) * cos(page.toDouble() * PI).toFloat()
            val pageLeft = left + 1.8f * u
            val pageRight = right - 1.8f * u
            // A negative sweep moves the top edge upward and the size uses abs, so the rect always
            // has a positive height. The darker 0.8 alpha marks the page turned over.
            val topY = if (sweep >= 0f) band else band + sweep
            drawRect(tint.copy(alpha = if (sweep >= 0f) 0.45f else 0.8f),
                Offset(pageLeft, topY), Size(pageRight - pageLeft, abs(sweep)))
        }
    }
}
