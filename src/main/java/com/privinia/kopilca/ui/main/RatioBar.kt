/*
 * Draws one animated column of a two-column comparison plus the face that sits on top of it.
 * RatioBar animates a bar height from a share fraction and counts the shown amount up as the bar
 * grows. It places the title and amount either above the bar or inside it, and derives a mood from
 * its own share and the other share. BarFace runs an endless coroutine that picks weighted gaze
 * moves and drives four Animatables, which a Canvas reads each frame. EmptyFace draws a static
 * face for the empty case. All motion snaps to rest when LocalAnimations is false.
 */
package com.privinia.kopilca.ui.main

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.privinia.kopilca.data.model.Money
import com.privinia.kopilca.ui.theme.KopilkaTheme
import com.privinia.kopilca.ui.theme.LocalAnimations
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.sin
import kotlin.random.Random

/**
 * Bars side by side; the coin's face floats just above the top.
 * The bar fills with a smooth ease-out.
 *
 * Layout: in a [BoxWithConstraints], the bar sits at the bottom (height = share of
 * the overall height minus FACE_ABOVE). Above the bar a strip of FACE_ABOVE height
 * is reserved. The face is drawn at the top of that strip — above the bar.
 */
private val FACE_ABOVE = 30.dp
/**
 * The eyes reach this far below the eye line, and the eye's vertical radius is derived from it, so
 * the face slot is FACE_ABOVE + EYE_BELOW tall.
 */
private val EYE_BELOW = 16.dp
private val TEXT_INSIDE = 64.dp  // height of the two text lines (title + amount)

/**
 * share scales the height left after FACE_ABOVE, so 1f reaches the face strip; otherShare only
 * feeds the face mood; minor is handed to Money.format.
 */
@Composable
fun RatioBar(
    title: String,
    minor: Long,
    share: Float,
    otherShare: Float,
    lookRight: Boolean,
    color: Color,
    visible: Boolean,
    modifier: Modifier = Modifier,
) {
    // The animated share, starting at 0; bar height, text fade and the counting amount all follow
    // this value, not share directly.
    val grow = remember { Animatable(0f) }
    // Whether the bar has already grown in at least once. Needed to tell the
    // initial appearance ("grow from zero") apart from new numbers arriving while
    // already visible — in the latter case the bar just follows the value without regrowing.
    val grown = remember { mutableStateOf(false) }
    val animations = LocalAnimations.current

    // A new share or visibility cancels the running animation and restarts from grow's current
    // value, so in the grown branch the bar slides from where it is.
    LaunchedEffect(visible, share, animations) {
        // With animations off the bar jumps to the target and grown mirrors visible, so
        // re-enabling animations while visible does not replay the grow-in.
        if (!animations) {
            grow.snapTo(share)
            grown.value = visible
            return@LaunchedEffect
        }
        // Hiding resets grown so the next appearance regrows; grow keeps its last value until the
        // snapTo(0f) below.
        if (!visible) { grown.value = false; return@LaunchedEffect }
        if (grown.value) {
            // Bar is already grown — just keep up with the value (no jump to 0).
            grow.animateTo(share, tween(900, easing = FastOutSlowInEasing))
        } else {
            // First appearance — grow from zero (once).
            grow.snapTo(0f)
            grow.animateTo(share, tween(1400, easing = FastOutSlowInEasing))
            // Set only after animateTo returns: if share changes mid-growth the effect is
            // cancelled with grown still false, and the restart snaps to 0 and grows again.
            grown.value = true
        }
    }

    BoxWithConstraints(modifier = modifier.fillMaxHeight(), contentAlignment = Alignment.BottomCenter) {
        // The height follows the animated value, while showText below uses the target share, so
        // text placement does not flip during growth.
        val barHeight = (maxHeight - FACE_ABOVE) * grow.value
        // Floor of 4dp + EYE_BELOW keeps a rail under the lower half of the eyes, which overlap
        // the top of the bar, even when grow is 0.
        val barH = maxOf(barHeight, 4.dp + EYE_BELOW)

        // When the bar is taller than header+text — show the text inside, below the face.
        val showText = ((maxHeight - FACE_ABOVE) * share) >= (TEXT_INSIDE + EYE_BELOW + 6.dp)

        // Count the numbers up with the bar growth: at the start of the growth amount = 0 → "0 ₽",
        // then — up to the full amount once the bar has grown in (in steps of 100 minor units).
        val fill = (if (share > 0f) (grow.value / share).coerceIn(0f, 1f) else 1f)
        // Rounded down to whole hundreds while growing, e.g. minor 123456 at fill 0.5: 61728 / 100
        // = 617.28, truncated to 617, then 61700; the exact amount appears only at fill 1.
        val shownMinor = if (fill >= 1f) minor else (minor * fill / 100f).toLong() * 100L

        // Face panic: live delta between this column and the other, from −1 (the other
        // column is far larger) through 0 (equal) to +1 (this column is far larger).
        val panic =
            if (share <= 0f && otherShare <= 0f) 0f
            else if (share >= otherShare) 1f - otherShare / share
            else -(1f - share / otherShare)

        // The outer box aligns this column to the bottom, so any inline text sits directly above
        // the face slot and moves up as the bar grows.
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The text lines are part of the column itself (in-flow, above the face): they
            // physically occupy space and can't overlap the face.
            if (!showText) {
                // No separate slot — just a two-line inline.
                BarText(title, shownMinor, color, color)
            }
            // Taller than the bar by FACE_ABOVE; the face slot at its top is FACE_ABOVE +
            // EYE_BELOW, so the lower EYE_BELOW of the eyes overlaps the bar top.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(barH + FACE_ABOVE),
                contentAlignment = Alignment.TopStart,
            ) {
                // Bar — at the bottom. Empty state: a faint rail so the bar is still "there"
                // even when its share is 0.
                Box(
                    modifier = Modifier
                        .align(Alignment.BottomCenter)
                        .fillMaxWidth()
                        .height(barH)
                        .clip(MaterialTheme.shapes.medium)
                        .background(
                            if (share > 0f)
                                color
                            else
                                // Empty-state rail: 18% alpha.
                                color.copy(alpha = 0.18f),
                        ),
                )
                // Text inside the bar — below the face (with a margin). Light on the colored
                // background for contrast. Faded in/out along with the bar growth.
                if (showText) {
                    // Top padding of FACE_ABOVE + EYE_BELOW + 2dp puts the text just under the
                    // eyes; showText guarantees the target bar is tall enough for it, and alpha =
                    // fill fades it in as the bar grows.
                    BarText(
                        title,
                        shownMinor,
                        Color.White.copy(alpha = 0.85f),
                        Color.White,
                        Modifier
                            .align(Alignment.TopCenter)
                            .padding(top = FACE_ABOVE + EYE_BELOW + 2.dp)
                            .graphicsLayer { alpha = fill },
                    )
                }
                // Face — in the top strip.
                BarFace(
                    mood = panic,
                    lookRight = lookRight,
                    modifier = Modifier
                        .align(Alignment.TopCenter)
                        .fillMaxWidth()
                        .height(FACE_ABOVE + EYE_BELOW),
                )
            }
        }
    }
}

/** Title + amount inline for one column. */
@Composable
private fun BarText(
    title: String,
    minor: Long,
    titleColor: Color,
    valueColor: Color,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier = modifier.padding(horizontal = 8.dp, vertical = 4.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Only the amount is limited to one line with ellipsis; the title wraps freely.
        Text(text = title, color = titleColor, style = MaterialTheme.typography.labelLarge)
        // ellipsis if the amount is long — no overlap with the title
        Text(
            text = Money.format(minor),
            color = valueColor,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
            style = MaterialTheme.typography.titleMedium,
        )
    }
}

/**
 * mood in −1..1 tilts the brows and weights the gaze pool; lookRight gives the sign for sideways
 * glances.
 */
@Composable
private fun BarFace(mood: Float, lookRight: Boolean, modifier: Modifier) {
    // Pupil offset, blink, brows and a neighbor glance — all as Animatables.
    val px = remember { Animatable(0f) }
    // Pupil offsets px and py are in −1..1 units that the Canvas scales by the eye radii.
    val py = remember { Animatable(0f) }
    // Lid openness: 1 fully open, 0.05 at the bottom of a blink.
    val lid = remember { Animatable(1f) }
    // Brow lift: positive raises the brows (WIDE uses 1), negative lowers them (SQUINT uses −0.5),
    // 3dp per unit.
    val lift = remember { Animatable(0f) }
    val dir = if (lookRight) 1f else -1f
    // The loop reads mood through this state, so mood changes take effect on the next pick without
    // restarting the effect, which is keyed only on lookRight and animations.
    val panicNow = rememberUpdatedState(mood)

    val animations = LocalAnimations.current

    LaunchedEffect(lookRight, animations) {
        if (!animations) {
            px.snapTo(0f); py.snapTo(0f); lid.snapTo(1f); lift.snapTo(0f); return@LaunchedEffect
        }
        // Fixed seed per side, so the two faces follow different sequences, and a restarted effect
        // replays the same sequence from the beginning.
        val rng = Random(if (lookRight) 7 else 13)
        // Runs until cancelled, when the face leaves composition or a key changes.
        while (true) {
            // The pool is weighted by mood: positive mood (more on our side) adds
            // "glare"/"squint", negative mood (more on the other side) adds "dart"/"down",
            // any clear lean adds "neighbor".
            val pool = buildList {
                add(Gaze.FORWARD)
                add(Gaze.UP)
                add(Gaze.ROLL)
                add(Gaze.WIDE)
                add(Gaze.DOUBLE_BLINK)
                // Here mood is the panic value from RatioBar: shares 0.6 vs 0.3 give 1 − 0.3/0.6 =
                // 0.5, passing the 0.3 threshold; swapped, they give −0.5.
                repeat(if (panicNow.value > 0.3f) 4 else 2) { add(Gaze.GLARE) }
                repeat(if (panicNow.value > 0.3f) 3 else 0) { add(Gaze.SQUINT) }
                repeat(if (abs(panicNow.value) > 0.1f) 3 else 0) { add(Gaze.NEIGHBOR) }
                // The darting gaze is more frequent when the other column is far ahead.
                repeat(if (panicNow.value < -0.3f) 3 else 1) { add(Gaze.DART) }
                repeat(if (panicNow.value < -0.3f) 2 else 0) { add(Gaze.DOWN) }
            }
            // Pool size changes with mood: at 0 it holds 8 entries (2 GLARE, 1 DART); at 0.5 it
            // holds 16 (4 GLARE, 3 SQUINT, 3 NEIGHBOR); at −0.5 it holds 15 (3 DART, 2 DOWN, 3
            // NEIGHBOR).
            val gaze = pool[rng.nextInt(pool.size)]

            when (gaze) {
                Gaze.GLARE -> {
                    // Vertical aim follows mood and is clamped, e.g. mood 0.5 gives 0.45; positive
                    // y moves pupils down because canvas y grows downward.
                    look(py, px, dir, (0.9f * panicNow.value).coerceIn(-0.6f, 0.6f), 260)
                    delay(1400)
                }
                Gaze.NEIGHBOR -> {
                    // Glances sideways, down when this column leads and up when it trails.
                    look(py, px, dir * 0.8f, if (panicNow.value > 0f) 0.9f else -0.9f, 320)
                    delay(1300)
                }
                // Three quick side-to-side sweeps, about 270ms each way.
                Gaze.DART -> repeat(3) {
                    look(py, px, dir, 0f, 120); delay(150)
                    look(py, px, -dir * 0.6f, 0f, 120); delay(150)
                }
                Gaze.DOWN -> {
                    look(py, px, 0f, 0.9f)
                    // brows up a little
                    lift.animateTo(0.4f, tween(200))
                    delay(1000)
                    lift.animateTo(0f)
                }
                Gaze.UP -> { look(py, px, dir * 0.3f, -1f); delay(800) }   // ceiling / sky
                Gaze.ROLL -> {
                    // Nine points 45° apart, starting at the top (−π/2) and ending back there at i
                    // = 8, so the pupils trace one full circle in 90ms steps.
                    repeat(9) { i ->
                        val a = Math.PI * 2 * i / 8.0 - Math.PI / 2
                        look(py, px, cos(a).toFloat(), sin(a).toFloat(), ms = 90)
                    }
                    look(py, px, 0f, 0f)
                }
                Gaze.SQUINT -> {
                    look(py, px, dir, 0f)
                    // brows down to the eyes
                    coroutineScope { launch { lift.animateTo(-0.5f, tween(180)) }; launch { lid.animateTo(0.4f, tween(180)) } }
                    delay(1200)
                    coroutineScope { launch { lift.animateTo(0f, tween(220)) }; launch { lid.animateTo(1f, tween(220)) } }
                }
                Gaze.WIDE -> {
                    look(py, px, 0f, 0f, 150)
                    lift.animateTo(1f, tween(150)); delay(700); lift.animateTo(0f, tween(250))
                }
                Gaze.DOUBLE_BLINK -> { blink(lid); delay(80); blink(lid) }
                Gaze.FORWARD -> { look(py, px, 0f, 0f); delay(900) }
            }
            // Extra blink on one pick in three, then a random pause of 200 to 799ms.
            if (rng.nextInt(3) == 0) blink(lid)
            delay(200L + rng.nextInt(600))
        }
    }

    val faceInk = KopilkaTheme.colors.faceInk
    val browInk = KopilkaTheme.colors.brow
    Canvas(modifier) {
        // The eye centers sit on the bottom edge of FACE_ABOVE, which is the top of the bar.
        val eyeY = FACE_ABOVE.toPx()
        // Eye size from EYE_BELOW so the eyes fit within the top strip.
        val ry = EYE_BELOW.toPx() - 1.dp.toPx()
        // Width from the eye proportion, capped at 13% of the canvas, so both eyes fit in narrow
        // columns.
        val rx = minOf(ry / 1.15f, size.width * 0.13f)

        listOf(-1f, 1f).forEach { side ->
            val sep = rx * 1.08f
            // Centers 2.16·rx apart leave a 0.16·rx gap between the two eye outlines.
            val ecx = size.width / 2f + side * sep
            drawEye(
                Offset(ecx, eyeY), rx, ry, lid.value,
                Offset(px.value * rx * 0.42f, py.value * ry * 0.36f),
                faceInk,
            )
            // Eyebrows: slightly touching the eyes, tilted by the mood.
            val eyebrowY = eyeY - ry - 5.dp.toPx() - lift.value * 3.dp.toPx()
            val bHalf = rx * 0.95f
            // Angle −side·mood·28°: at mood 1 both inner brow ends tilt down into a glare; at
            // negative mood the inner ends rise.
            drawBrow(Offset(ecx, eyebrowY), bHalf, -side * mood * 28f, browInk)
        }
    }
}

/** Frown. Roughly where the missing bar would be. */
@Composable
fun EmptyFace(modifier: Modifier = Modifier) {
    val c = KopilkaTheme.colors
    // 30% of the width, fixed height.
    Canvas(modifier.height(76.dp).fillMaxWidth(0.30f)) {
        // Fixed eye size, unlike BarFace, which derives it from EYE_BELOW and the width.
        val ry = 15.dp.toPx()
        // Same eye proportions as in BarFace.
        val rx = ry / 1.15f
        val sep = rx * 1.08f
        // The eye line at 45% of the height; the rect below fills from there down.
        val eyeY = size.height * 0.45f
        // Faint base from the eye line down.
        drawRoundRect(
            color = c.income.copy(alpha = if (c.isDark) 0.30f else 0.20f),
            topLeft = Offset(0f, eyeY),
            size = Size(size.width, size.height - eyeY),
            cornerRadius = CornerRadius(16.dp.toPx()),
        )

        // Eyes open with pupils lowered, brows with inner tips higher.
        listOf(-1f, 1f).forEach { side ->
            val cx = size.width / 2f + side * sep
            drawEye(Offset(cx, eyeY), rx, ry, open = 1f, Offset(0f, 0.32f * ry), c.faceInk)
            // standard brows: high above the eyes with a clear gap, inner tips up
            val y = eyeY - ry - 5.dp.toPx()
            // side·12° lifts the inner ends, the same sign rule as BarFace at a fixed negative
            // mood.
            drawBrow(Offset(cx, y), rx * 0.95f, side * 12f, c.brow)
        }
    }
}

/** Smoothly sweeps the gaze to a point (both axes simultaneously). */
private suspend fun look(
    py: Animatable<Float, AnimationVector1D>,
    px: Animatable<Float, AnimationVector1D>,
    x: Float,
    y: Float,
    ms: Int = 260,
) {
    // Returns only when both axes finish: px runs in a child coroutine while py runs in the
    // current one.
    coroutineScope {
        launch { px.animateTo(x, tween(ms, easing = FastOutSlowInEasing)) }
        py.animateTo(y, tween(ms, easing = FastOutSlowInEasing))
    }
}

/**
 * Closes only to 0.05, below the 0.3 pupil threshold in drawEye, so the pupil vanishes mid-blink
 * while a thin outline remains.
 */
private suspend fun blink(lid: Animatable<Float, AnimationVector1D>) {
    lid.animateTo(0.05f, tween(70)); lid.animateTo(1f, tween(90))
}

private fun DrawScope.drawEye(
    c: Offset, rx: Float, ry: Float, open: Float, pupilOff: Offset,
    ink: Color,
) {
    // Vertical half-height scales with openness; width never changes.
    val half = ry * open
    drawOval(Color.White, Offset(c.x - rx, c.y - half), Size(rx * 2, half * 2))
    drawOval(ink, Offset(c.x - rx, c.y - half), Size(rx * 2, half * 2),
        style = Stroke(width = 2.dp.toPx()))
    // Pupil radius 0.48·rx, drawn only when the eye is more than 30% open.
    if (open > 0.3f) drawCircle(ink, radius = rx * 0.48f, center = c + pupilOff)
}

private fun DrawScope.drawBrow(
    center: Offset,
    half: Float,
    angleDeg: Float,
    color: Color,
) {
    // Degrees converted to radians; positive angles turn clockwise on screen because y points
    // down, so the line's right end drops.
    val r = Math.toRadians(angleDeg.toDouble())
    val dx = (cos(r) * half).toFloat()
    val dy = (sin(r) * half).toFloat()
    drawLine(
        color, start = Offset(center.x - dx, center.y - dy), end = Offset(center.x + dx, center.y + dy),
        strokeWidth = 2.2f.dp.toPx(), cap = StrokeCap.Round,
    )
}
