/*
 * Draws the month's expense donut. Each top category gets a ring arc sized by its share of the
 * total, an animated sweep reveals the arcs, circular icon badges sit on the arcs, and the
 * formatted total sits in the centre. One Animatable, t, drives the sweep and every badge: the
 * eased and clamped p sets how far the sweep has reached. Each badge finds its own start time by
 * inverting the easing at the end of its sector. percentText is a separate helper that formats a
 * share as a percentage.
 */
package com.privinia.kopilca.ui.main

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.unit.times
import com.privinia.kopilca.data.model.Lang
import com.privinia.kopilca.data.model.Money
import com.privinia.kopilca.ui.Ru
import com.privinia.kopilca.ui.theme.CategoryIcons
import com.privinia.kopilca.ui.theme.KopilkaTheme
import com.privinia.kopilca.ui.theme.LocalAnimations
import com.privinia.kopilca.ui.theme.categoryColor
import kotlin.math.cos
import kotlin.math.sin

// Анимация пончика: «кисть» кольца заметает сектор за сектором, а каждый
// бейдж появляется с лёгким «отскоком», когда кисть доходит до конца его сектора.

@Composable
fun ExpenseDonut(v: MonthView, visible: Boolean, modifier: Modifier = Modifier) {
    val c = KopilkaTheme.colors
    // Faint full ring, used only when there are no expenses to split.
    val muted = c.muted.copy(alpha = 0.15f)

    // Время «развёртки» 0..1.18 (избыток — чтобы последний бейдж успел появиться).
    val t = remember { Animatable(0f) }
    val animations = LocalAnimations.current
    // Ключ — ещё и месяц: при перелистывании пончик крутится заново.
    LaunchedEffect(visible, v.month, v.expenseMinor, animations) {
        if (!visible) return@LaunchedEffect
        if (!animations) {
            // Анимации отключены — сразу целый пончик, без кисти и отскока.
            t.snapTo(1.18f)
            return@LaunchedEffect
        }
        // Resetting to 0 before animating makes every key change, such as a month flip, restart
        // the sweep from the top.
        t.snapTo(0f)
        t.animateTo(1.18f, tween(1100, easing = LinearEasing))
    }
    // Only the first unit of t is eased, so the ring is complete at t = 1. The extra 0.18 only
    // lets the last badge finish popping.
    val p = FastOutSlowInEasing.transform(t.value.coerceAtMost(1f))

    BoxWithConstraints(
        modifier = modifier
            .fillMaxHeight()
            .aspectRatio(1f),
        contentAlignment = Alignment.Center,
    ) {
        val min = minOf(maxWidth, maxHeight)
        // For min = 200dp: stroke 44dp, which is the largest badge; radius 78dp, where badge
        // centres sit; ring 28dp; inner diameter (78 − 28) × 2 = 100dp.
        val stroke = min * 0.22f
        val radius = min / 2 - stroke / 2
        val ring = min * 0.14f // толщина кольца
        val innerWidth = (radius - ring) * 2 // внутренний диаметр кольца

        Canvas(modifier = Modifier.size(min)) {
            val ringPx = ring.toPx()
            // Pulling the arc in by half its thickness puts the ring's outer edge exactly on
            // radius, the circle the badge centres lie on.
            val arcRadius = radius.toPx() - ringPx / 2
            val arcTopLeft = Offset(size.width / 2 - arcRadius, size.height / 2 - arcRadius)
            val arcSize = Size(arcRadius * 2, arcRadius * 2)
            if (v.expenseMinor <= 0) {
                drawArc(muted, 0f, 360f, false, arcTopLeft, arcSize, style = Stroke(ringPx))
                return@Canvas
            }
            // With several sectors, each loses 1.5° split across both ends to leave visible seams.
            // A single sector stays a closed ring.
            val gap = if (v.topExpenses.size > 1) 1.5f else 0f
            var angle = -90f
            // The sweep starts at 12 o'clock (−90°) and moves clockwise.
            val brush = p * 360f - 90f
            v.topExpenses.forEach { (cat, amount) ->
                val sweep = amount.toFloat() * 360f / v.expenseMinor.toFloat()
                val fullEnd = angle + sweep
                // Example: a sector from −90° to 0° with the sweep at −45° draws −45 + 90 − 1.5 =
                // 43.5°. Sectors the sweep hasn't reached come out negative and are skipped. Arcs
                // are measured against the whole expense total, so any share not in topExpenses
                // stays blank.
                val len = (minOf(fullEnd, brush) - angle - gap).coerceAtLeast(0f)
                if (len > 0f) {
                    drawArc(
                        categoryColor(cat), angle + gap / 2, len, false,
                        arcTopLeft, arcSize, style = Stroke(ringPx),
                    )
                }
                // Advancing by the full sweep, not the drawn length, keeps later sectors in place
                // while earlier ones are still growing.
                angle = fullEnd
            }
        }

        // Бейджи стоят на дуге: центр — на радиусе посередине сектора.
        // На коротких секторах размер ужимается до хорды сектора;
        // меньше MIN_BADGE бейдж не рисуется.
        if (v.expenseMinor > 0) {
            var cursor = -90.0
            v.topExpenses.forEach { (cat, amount) ->
                val sweep = amount.toDouble() * 360.0 / v.expenseMinor.toDouble()
                val mid = cursor + sweep / 2
                // Chord of the sector at 0.9 × radius, with the angle capped at 180° so wide
                // sectors use the diameter. Example: a 60° sector gives 2·sin 30° = 1, so the
                // chord is 0.9 × radius.
                val chord =
                    (2.0 * sin(Math.toRadians(minOf(sweep, 180.0) / 2.0))).toFloat() *
                        radius * 0.9f
                val size = minOf(stroke, chord)
                // Fraction of the full circle at this sector's end; adding 90 shifts the −90°
                // start to 0.
                val coverage = ((cursor + sweep + 90.0) / 360.0).toFloat()
                // The badge grows from 0 to 1 over POP units of t, starting when the eased sweep
                // reaches its sector's end. The last sector has coverage 1, so it starts near t =
                // 1 and finishes near 1.18.
                val appear = ((t.value - inverseEase(coverage)) / POP).coerceIn(0f, 1f)
                if (size >= MIN_BADGE && appear > 0f) {
                    val rad = Math.toRadians(mid)
                    // Content is centred, so the offset places the badge centre on the radius at
                    // the sector's mid-angle.
                    Box(
                        modifier = Modifier
                            .offset(x = radius * cos(rad).toFloat(), y = radius * sin(rad).toFloat())
                            .size(size)
                            .graphicsLayer {
                                // Scaling in the graphics layer animates the pop without changing
                                // the layout size.
                                val s = popScale(appear)
                                scaleX = s
                                scaleY = s
                            }
                            .background(c.card, CircleShape)
                            .border(2.dp, categoryColor(cat), CircleShape),
                        contentAlignment = Alignment.Center,
                    ) {
                        Icon(
                            CategoryIcons.of(cat),
                            contentDescription = null,
                            modifier = Modifier.size(size * 0.55f),
                            tint = categoryColor(cat),
                        )
                    }
                }
                cursor += sweep
            }
        }

        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Text(
                if (v.expenseMinor > 0) Ru.EXPENSE else Ru.NO_EXPENSES_SHORT,
                color = c.muted,
                style = MaterialTheme.typography.labelLarge,
            )
            val amount = Money.format(v.expenseMinor)
            if (v.expenseMinor > 0) {
                // Короткая сумма — шрифт побольше, длинная — поменьше.
                Text(
                    amount,
                    color = c.expense,
                    fontSize = when {
                        // Length is counted on the formatted string, separators included.
                        amount.length <= 9 -> 20.sp
                        amount.length <= 12 -> 16.sp
                        else -> 13.sp
                    },
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1,
                    // По ширине держимся в 86% от внутреннего диаметра кольца.
                    modifier = Modifier.widthIn(max = innerWidth * 0.86f),
                )
            }
        }
    }
}

// «Длительность» каждого отскока (в единицах t) и минимальный размер бейджа,
// ниже которого он не рисуется.
private const val POP = 0.18f
private val MIN_BADGE = 18.dp

/** Обратное к FastOutSlowInEasing (бисекцией): момент t, когда кисть
 *  дойдёт до доли дуги coverage. */
private fun inverseEase(coverage: Float): Float {
    var lo = 0f
    var hi = 1f
    // Twenty halvings narrow [0, 1] to about one millionth. Returning hi gives a time at which the
    // eased value has reached at least coverage.
    repeat(20) {
        val mid = (lo + hi) / 2
        if (FastOutSlowInEasing.transform(mid) < coverage) lo = mid else hi = mid
    }
    return hi
}

/** «8%» в английском формате и «8 %» (с неразрывным пробелом) в русском.
 *  Пустая строка, если total не положителен; доли меньше 1% — «<1». */
fun percentText(part: Long, total: Long): String {
    if (total <= 0L) return ""
    // Example: 5 of 600 gives 0.83, shown as "<1". A zero part shows "0". Math.round rounds halves
    // up, so 12.5 becomes 13.
    val p = part * 100.0 / total
    val sep = if (Lang.en) "" else "\u00a0"
    val n = if (p > 0.0 && p < 1.0) "<1" else "${Math.round(p)}"
    return "$n${sep}%"
}

/** «Отскок»: рост до 1.15 к t = 0.7, затем осадка до 1.0. */
private fun popScale(t: Float): Float = if (t < 0.7f) {
    (t / 0.7f) * 1.15f
} else {
    // Both branches give 1.15 at t = 0.7, so the curve has no jump. Example: t = 0.85 gives 1.075,
    // and t = 1 settles at exactly 1.0.
    1.15f - ((t - 0.7f) / 0.3f) * 0.15f
}
