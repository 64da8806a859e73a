/*
 * Mirrors the opening tilt by bringing the lid to 1 and the lift to 0 together, each over 200 ms.
 */
package com.privinia.kopilca.ui.main

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationResult
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Lid tilts closed (200 ms) + lift returns to 0. */
private suspend fun CoroutineScope.tiltClosed(
    lift: Animatable<Float, AnimationVector1D>,
    lid: Animatable<Float, AnimationVector1D>
): AnimationResult<Float, AnimationVector1D> {
    // Launched, not awaited, so the lid closes during the lift; both use 200 ms and so finish
    // together.
    launch { lid.animateTo(1f, tween(200)) }
    // The returned result belongs to the lift alone.
    return lift.animateTo(0f, tween(200))
}
