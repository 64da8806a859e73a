/*
 * Animates a displayed minor-unit amount toward each new target, starting every run from the value
 * currently shown so interrupted animations do not jump. The base and prev states, together with
 * an Animatable progress, define the interpolation. A LaunchedEffect keyed on target and the
 * animation setting starts each run.
 */
package com.privinia.kopilca.ui.theme

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue

/**
 * Плавное перетекание суммы в минорных единицах к новому значению [target].
 * Пока идёт анимация, возвращает промежуточное значение, округлённое до кратного 100;
 * по её окончании — сам [target]. При выключенных анимациях значение меняется сразу.
 */
@Composable
fun animatedMinor(target: Long): Long {
    val enabled = LocalAnimations.current
    /** Значение, от которого идёт текущая анимация. */
    var base by remember { mutableLongStateOf(target) }
    /** Цель текущей анимации. */
    var prev by remember { mutableLongStateOf(target) }
    val progress = remember { Animatable(1f) }

    LaunchedEffect(target, enabled) {
        // Returns early when target has not changed, which covers a relaunch caused only by
        // toggling enabled; a run that toggle cancelled ends at the target.
        if (target == prev) { progress.snapTo(1f); return@LaunchedEffect }
        // Новая анимация стартует с того значения, которое видно сейчас.
        base = base + ((prev - base).toDouble() * progress.value).toLong()
        prev = target

        if (!enabled) { progress.snapTo(1f); return@LaunchedEffect }

        // Example: base 0, prev 10000 and progress 0.5, then target changes to 20000; base becomes
        // 5000 and a new run animates from 5000 to 20000.
        progress.snapTo(0f)
        progress.animateTo(1f, tween(Motion.SLOW, easing = FastOutSlowInEasing))
    }

    // The target == prev check shows target itself in the composition that comes after target
    // changes but before the effect has updated prev.
    if (progress.value < 1f && target == prev) {
        // Integer division followed by multiplication truncates toward zero to a multiple of 100,
        // so 12345 becomes 12300.
        return (base + ((prev - base).toDouble() * progress.value).toLong()) / 100L * 100L
    }
    return target
}
