/*
 * Turns the gaze value toward a target and suspends until it arrives.
 */
package com.privinia.kopilca.ui.main

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween

/** A gaze turn toward x over ms: ease-out. */
private suspend fun lookTo(px: Animatable<Float, AnimationVector1D>, x: Float, ms: Int) {
    // The movement starts fast and slows near x, and any new animateTo on px cancels this one.
    px.animateTo(x, tween(ms, easing = FastOutSlowInEasing))
}
