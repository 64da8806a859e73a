/*
 * Plays the opening tilt: the lid and the lift animate side by side over the same 200 ms, and the
 * caller gets only the lift's result.
 */
package com.privinia.kopilca.ui.main

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationResult
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Lid tilts open (200 ms) while lift moves to -0.6. */
private suspend fun CoroutineScope.tiltOpen(
    lift: Animatable<Float, AnimationVector1D>,
    lid: Animatable<Float, AnimationVector1D>
): AnimationResult<Float, AnimationVector1D> {
    // Launched as a child coroutine, so the lid runs alongside the lift and is not awaited before
    // the function returns.
    launch { lid.animateTo(0.45f, tween(200)) }
    // Suspends until the lift reaches -0.6, then returns its result with the end reason and final
    // value.
    return lift.animateTo(-0.6f, tween(200))
}
