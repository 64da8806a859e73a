/*
 * Paints the app's decorative surface effects with Compose draw modifiers: an animated colour
 * mesh, a top-of-screen glow, backdrop-blurred "frosted" panels and a wave that sweeps over the
 * content when the theme changes. The blur path needs a call order: `backdropSource` records the
 * content under it into the shared `Backdrop` layer and bumps its `version`. Then `frostedGlass`
 * and `softBottomBlur` read that version in their draw pass. They re-draw the matching part of the
 * recorded layer through a `BlurEffect`, using root positions to line the two up. Each effect
 * checks the API level and falls back to plain fills where AGSL or `RenderEffect` is missing.
 */
package com.privinia.kopilca.ui.theme

import android.graphics.RuntimeShader
import android.os.Build
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameMillis
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.BlurEffect
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.ShaderBrush
import androidx.compose.ui.graphics.TileMode
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.layer.GraphicsLayer
import androidx.compose.ui.graphics.layer.drawLayer
import androidx.compose.ui.graphics.rememberGraphicsLayer
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.unit.IntSize
import kotlinx.coroutines.delay
import kotlin.math.sin

// ── Living animated gradient ──────────────────────────────────────────
// A slow, organic "mesh": three large soft washes (income · teal · gold)
// drift over the card colour on independent paths. One AGSL RuntimeShader
// on a full rect, the wandering coordinates fed from a single time uniform;
// the mix strength stays low so the card colour dominates.
// Motion honours [LocalAnimations]; below API 33 (no AGSL) and with motion
// off it degrades to a static brush.

// Shared time origin + tick. 120 s per cycle; ~15 fps.
private const val MESH_CYCLE_MS = 120_000
private const val MESH_FRAME_MS = 66L

@Composable
fun Modifier.livingGradient(): Modifier {
    val c = KopilkaTheme.colors
    val base = c.card
    val mint = c.income
    val teal = c.teal
    val gold = c.gold
    // Caps how far the washes pull away from the card colour: the shader multiplies its own
    // coverage (at most 1) by this. In dark theme, full coverage therefore moves a pixel at most
    // 38% of the way toward the mesh colour.
    val strength = if (c.isDark) 0.38f else 0.26f

    // Below API 33, or with motion off — static soft brush, no ticking.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || !LocalAnimations.current) {
        // `linearGradient` with no start or end runs diagonally across the whole drawn area, so
        // this fallback stays put and never ticks.
        val static = Brush.linearGradient(
            listOf(base, mint.copy(alpha = 0.10f), gold.copy(alpha = 0.08f), base),
        )
        return drawBehind { drawRect(static) }
    }

    val time = remember { mutableFloatStateOf(0f) }
    LaunchedEffect(Unit) {
        // Taking the origin from the first frame makes the animation start at time 0, whatever the
        // frame clock reads.
        val origin = withFrameMillis { it }
        while (true) {
            val now = withFrameMillis { it }
            // The elapsed time is wrapped into one cycle, then scaled to 0..20π. For example, 30
            // 000 ms in gives 30 000 / 120 000 = 0.25, and 0.25 × 62.83 ≈ 15.71. Each pass waits
            // for a frame and then sleeps 66 ms, which paces updates at about 15 per second.
            time.floatValue = ((now - origin) % MESH_CYCLE_MS) / MESH_CYCLE_MS.toFloat() * TWO_PI_X10
            delay(MESH_FRAME_MS)
        }
    }

    // The shader is built once per composition, and the draw lambda only pushes uniforms into it,
    // so nothing is recompiled per frame.
    val shader = remember { meshShader() }
    // `time` is read only inside the draw lambda, so each tick invalidates the draw phase alone
    // and never recomposes the caller.
    return drawBehind {
        shader.setFloatUniform("size", size.width, size.height)
        shader.setFloatUniform("time", time.floatValue)
        shader.setFloatUniform("strength", strength)
        shader.setColorUniform("base", base.toArgb())
        shader.setColorUniform("c1", mint.toArgb())
        shader.setColorUniform("c2", teal.toArgb())
        shader.setColorUniform("c3", gold.toArgb())
        drawRect(ShaderBrush(shader))
    }
}

// 20π per cycle: every sin/cos frequency in the shader completes whole turns,
// so the animation wraps without a jump.
private const val TWO_PI_X10 = 62.831852f

// AGSL (Android 13+). Three wandering Gaussian-weighted mixes over the base
// colour, aspect-corrected so the clouds stay round on non-square rects.
private const val MESH_AGSL = """
uniform float2 size;
uniform float time;
uniform float strength;
layout(color) uniform half4 base;
layout(color) uniform half4 c1;
layout(color) uniform half4 c2;
layout(color) uniform half4 c3;

half4 main(float2 p) {
    float2 uv = p / size;
    uv.x *= size.x / size.y;
    float ar = size.x / size.y;
    float t = time;
    float2 p1 = float2(ar * (0.20 + 0.12 * sin(t * 0.9)), 0.30 + 0.25 * cos(t * 0.7));
    float2 p2 = float2(ar * (0.80 + 0.10 * cos(t * 0.6)), 0.20 + 0.20 * sin(t * 0.8 + 1.3));
    float2 p3 = float2(ar * (0.55 + 0.18 * sin(t * 0.5 + 2.1)), 0.95 + 0.15 * cos(t * 0.9 + 0.4));
    float w1 = exp(-3.2 * dot(uv - p1, uv - p1));
    float w2 = exp(-3.2 * dot(uv - p2, uv - p2));
    float w3 = exp(-3.2 * dot(uv - p3, uv - p3));
    half3 mesh = (c1.rgb * w1 + c2.rgb * w2 + c3.rgb * w3) / max(w1 + w2 + w3, 0.001);
    float amount = clamp((w1 + w2 + w3) * 0.75, 0.0, 1.0) * strength;
    return half4(mix(base.rgb, mesh, amount), 1.0);
}
"""

/**
 * `RuntimeShader` exists only from API 33; `livingGradient` reaches this call only after its SDK
 * check has passed.
 */
private fun meshShader(): RuntimeShader = RuntimeShader(MESH_AGSL)

// ── Frosted glass ─────────────────────────────────────────────────────
/**
 * Android 12+ (API 31) ships a real backdrop blur (RenderEffect). On older
 * APIs frosted surfaces fall back to a near-opaque tinted layer rather than
 * a fake "blur".
 */
val backdropBlurSupported: Boolean
    get() = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S

// ── Ambient glow ──────────────────────────────────────────────────────
// One soft green bloom at the top of a screen: a linear band plus a radial
// bloom, both fading along the same stop curve. Switched off via [GLOW_ON].
//
//   - Gradient stop curve: (1-t)² × (1 - 0.35t), 25 stops.
//   - Top band: 55% of screen height, alpha 0.22.
//   - Top radial: 0.95× screen width radius, alpha 0.26.
const val GLOW_ON = false

fun Modifier.screenGlow(bg: Color, dark: Boolean): Modifier =
    // Solid background; the glow layer is only added when GLOW_ON is set.
    background(bg).then(if (GLOW_ON) Modifier.drawBehind { drawScreenGlow() } else Modifier)

/**
 * Stops curve `(1-t)² × (1 - 0.35t)`. Quadratic fade gives the bloom a
 * Gaussian-like falloff; the `(1 - 0.35t)` multiplier biases brightness
 * toward the start so the visible mass sits in the upper part of the band.
 *
 * Shared by the linear band and the radial bloom so both keep the same
 * shape and brightness.
 */
private fun screenGlowStops(alphaMax: Float): Array<Pair<Float, Color>> =
    Array(25) { i ->
        val t = i / 24f
        // The factor is 1 at t = 0, falls to 0.25 × 0.825 ≈ 0.21 at the middle stop (i = 12), and
        // reaches 0 at the last stop, so both gradients end fully transparent.
        val f = (1f - t) * (1f - t) * (1f - 0.35f * t)
        t to GlowGreen.copy(alpha = alphaMax * f)
    }

private fun DrawScope.drawScreenGlow() {
    val w = size.width
    val bandH = size.height * 0.55f

    // Linear band over the top 55% of the height.
    val bandStops = screenGlowStops(alphaMax = 0.22f)
    // The rect is limited to the band height, and the gradient ends there at zero alpha, so
    // nothing is painted below 55% of the height.
    drawRect(
        brush = Brush.verticalGradient(
            colorStops = bandStops,
            startY = 0f,
            endY = bandH,
        ),
        size = Size(w, bandH),
    )

    // Radial bloom centred at the top middle, same curve.
    val radiusX = w * 0.95f
    val centreX = w / 2f
    val bloomStops = screenGlowStops(alphaMax = 0.26f)
    // The circle is centred on the top edge, so only its lower half falls inside the element; the
    // upper half lies above y = 0.
    drawCircle(
        brush = Brush.radialGradient(
            colorStops = bloomStops,
            center = Offset(centreX, 0f),
            radius = radiusX,
        ),
        radius = radiusX,
        center = Offset(centreX, 0f),
    )
}

@Composable
fun rememberBackdrop(): Backdrop {
    val layer = rememberGraphicsLayer()
    // Keyed on the layer, so the same `Backdrop` instance survives recompositions as long as the
    // graphics layer does.
    return remember(layer) { Backdrop(layer) }
}

private fun DrawScope.drawBlurredRegion(
    backdrop: Backdrop,
    target: GraphicsLayer,
    effect: BlurEffect,
    origin: Offset,
    pad: Float,
) {
    // The source layer has zero size until `backdropSource` has recorded at least once; until then
    // there is nothing to blur.
    if (backdrop.layer.size.width <= 0 || backdrop.layer.size.height <= 0) return
    // The capture grows by the padding on each side. For example, a 300 × 100 element with a pad
    // of 60 records a 420 × 220 region.
    val w = (size.width + 2 * pad).toInt()
    val h = (size.height + 2 * pad).toInt()
    if (w <= 0 || h <= 0) return
    // The effect is reassigned only when it differs, so an unchanged blur is not set again on
    // every draw.
    if (target.renderEffect != effect) target.renderEffect = effect
    // The offset maps this element's top-left, minus the pad, onto the layer's origin. For
    // example, with the source at (0, 0), the element at (20, 500) and a pad of 60, the offset is
    // (40, −440). The source point (20, 500) then lands at (60, 60), which is exactly the pad
    // inset.
    val dx = backdrop.sourceOrigin.x - origin.x + pad
    val dy = backdrop.sourceOrigin.y - origin.y + pad
    target.record(IntSize(w, h)) {
        drawContext.transform.translate(dx, dy)
        // Each translate is undone in `finally`, so the transform stays balanced even if drawing
        // the layer throws.
        try {
            drawLayer(backdrop.layer)
        } finally {
            drawContext.transform.translate(-dx, -dy)
        }
    }
    // The capture is padded on every side so the blur has source pixels at the
    // edges; shift it back by the padding when drawing.
    drawContext.transform.translate(-pad, -pad)
    try {
        drawLayer(target)
    } finally {
        drawContext.transform.translate(pad, pad)
    }
}

/**
 * Marks the content that frosted surfaces blur: records it (over [background])
 * into the backdrop layer, draws that layer, and bumps the backdrop version.
 */
fun Modifier.backdropSource(b: Backdrop, background: Color): Modifier =
    onGloballyPositioned { b.sourceOrigin = it.positionInRoot() }
        .drawWithContent {
            // Without blur support nothing is recorded and `version` never moves, so the content
            // draws as usual.
            if (!backdropBlurSupported) {
                drawContent()
                return@drawWithContent
            }
            // The background is painted first, so the captured layer is opaque even where the
            // content leaves gaps. Those gaps would otherwise blur toward transparency.
            b.layer.record {
                drawRect(background)
                this@drawWithContent.drawContent()
            }
            // Recording alone puts nothing on screen, so the layer is drawn once here to show the
            // source content itself.
            drawLayer(b.layer)
            // Bump without registering a read, so the draw doesn't invalidate itself.
            Snapshot.withoutReadObservation { b.version++ }
        }

/**
 * Frosted glass: the backdrop behind this element, blurred, under a [tint]
 * at [tintAlpha] (theme-dependent when null). Without backdrop blur it is a
 * near-opaque tint.
 */
@Composable
fun Modifier.frostedGlass(
    b: Backdrop,
    tint: Color,
    blurRadius: Float = 60f,
    tintAlpha: Float? = null,
): Modifier {
    // `origin` is state read in the draw lambda, so moving the element re-draws it with the new
    // backdrop offset.
    var origin by remember { mutableStateOf(Offset.Zero) }
    val supported = backdropBlurSupported
    val layer = rememberGraphicsLayer()
    val effect = remember(blurRadius) { BlurEffect(blurRadius, blurRadius, TileMode.Clamp) }
    // When no alpha is given, the dark theme tints almost solid (0.93) while the light theme lets
    // more blur show through (0.48).
    val alpha = tintAlpha ?: if (KopilkaTheme.colors.isDark) 0.93f else 0.48f
    return onGloballyPositioned { origin = it.positionInRoot() }
        .drawBehind {
            if (supported) {
                // Reading the version re-runs this draw when a new source frame lands.
                if (b.version < 0) return@drawBehind
                // The blur radius doubles as the capture padding, so the blur has source pixels
                // reaching at least one radius beyond every edge.
                drawBlurredRegion(b, layer, effect, origin, blurRadius)
                drawRect(tint.copy(alpha = alpha))
            } else {
                // This fallback tint is nearly opaque, so content underneath barely shows through
                // without a blur.
                drawRect(tint.copy(alpha = 0.96f))
            }
        }
}

/**
 * Blurred backdrop that fades in from transparent at the top to full at 45%
 * of the height. Does nothing without backdrop blur support.
 */
@Composable
fun Modifier.softBottomBlur(b: Backdrop, blurRadius: Float = 18f): Modifier {
    var origin by remember { mutableStateOf(Offset.Zero) }
    // The early return skips the `remember` calls below. This is stable because the API level
    // cannot change between compositions, so the slot order stays the same.
    if (!backdropBlurSupported) return this
    val layer = rememberGraphicsLayer()
    val effect = remember(blurRadius) { BlurEffect(blurRadius, blurRadius, TileMode.Clamp) }
    return onGloballyPositioned { origin = it.positionInRoot() }
        // Offscreen so the DstIn mask only cuts into this element's own pixels.
        .graphicsLayer { compositingStrategy = CompositingStrategy.Offscreen }
        .drawBehind {
            if (b.version < 0) return@drawBehind
            drawBlurredRegion(b, layer, effect, origin, blurRadius)
            // `DstIn` keeps the blurred pixels only as far as the gradient is opaque. Alpha is 0
            // at the top, 0.5 at 22.5% of the height and 1 from 45% down.
            drawRect(
                brush = Brush.verticalGradient(0f to Color.Transparent, 0.45f to Color.Black),
                blendMode = BlendMode.DstIn,
            )
        }
}

// ── Theme flood ───────────────────────────────────────────────────────
// On a theme change (not the first composition) a wave in the new background
// colour rises from the bottom over the content, then fades out.
@Composable
fun ThemeFlood(dark: Boolean, animate: Boolean, content: @Composable () -> Unit) {
    // `flood` holds progress from 0 to 1; at 0 the overlay is not composed at all.
    val flood = remember { Animatable(0f) }
    // This flag skips the effect's first run, so the initial theme shows with no wave.
    var first by remember { mutableStateOf(true) }
    val bg = KopilkaTheme.colors.bg
    // Keyed on `dark`, so flipping the theme again mid-wave cancels the running animation and
    // restarts it from 0.
    LaunchedEffect(dark) {
        if (first) {
            first = false
            return@LaunchedEffect
        }
        if (!animate) return@LaunchedEffect
        flood.snapTo(0f)
        flood.animateTo(1f, tween(900, easing = FastOutSlowInEasing))
        // Snapping back to 0 removes the canvas once the wave has faded.
        flood.snapTo(0f)
    }
    Box {
        content()
        // Reading `flood.value` during composition recomposes this `Box` on every animation frame.
        val p = flood.value
        if (p > 0f) {
            Canvas(Modifier.matchParentSize()) {
                // Rise over the first 55%, then fade out over the rest.
                val rise = (p / 0.55f).coerceAtMost(1f)
                // The alpha stays 1 during the rise and then falls linearly. For example, at p =
                // 0.775 it is 1 − 0.225 / 0.45 = 0.5.
                val alpha = if (p < 0.55f) 1f else 1f - (p - 0.55f) / 0.45f
                val h = size.height
                val w = size.width
                val left = 1f - rise
                // For example, with a height of 800 at p = 0.275, rise is 0.5 and left is 0.5, so
                // the edge sits at 400 − 30 = 370. When rise reaches 1, the edge is at 0.
                val edge = h * left - left * 60f
                // The wave height shrinks as the flood rises, from 34 px at the start to 13.6 px
                // at the top.
                val amp = (1f - rise * 0.6f) * 34f
                val path = Path()
                path.moveTo(0f, h)
                path.lineTo(0f, edge)
                // Three quadratic segments alternate crest and trough. The `sin` term varies each
                // crest's height between 0.2 and 1.0 of `amp` as p advances, with a different
                // phase per segment.
                val seg = w / 3f
                for (i in 0 until 3) {
                    val fi = i.toFloat()
                    val x0 = fi * seg
                    path.quadraticTo(
                        seg / 2f + x0,
                        (if (i % 2 == 0) -1f else 1f) * amp * (sin(9f * p + fi) * 0.4f + 0.6f) + edge,
                        x0 + seg,
                        edge,
                    )
                }
                // The path closes along the bottom edge, so the fill covers everything below the
                // wavy line.
                path.lineTo(w, h)
                path.close()
                // `bg` is read in the recomposition triggered by the new `dark`, so the wave
                // already uses the new theme's background.
                drawPath(path, bg.copy(alpha = alpha.coerceIn(0f, 1f)))
            }
        }
    }
}
