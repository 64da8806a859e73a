/*
 * Voice dictation support for text fields. appendSpoken merges a recognized phrase into existing
 * text, and voiceTag turns the language flag into a locale tag. VoiceButton drives a VoiceInput: a
 * tap stops listening if it is active, starts it directly when microphone permission is already
 * granted, and otherwise asks for permission. The permission result then either starts recognition
 * or reports the denial.
 */
package com.privinia.kopilca.ui.main

import android.Manifest
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import com.privinia.kopilca.ui.Ru
import com.privinia.kopilca.ui.theme.KopilkaIcons
import com.privinia.kopilca.ui.theme.KopilkaTheme
import java.util.Locale

val VOICE_LANGUAGES = arrayListOf("ru-RU", "en-US")

/**
 * Дописывает распознанную фразу к уже введённому тексту: в пустое поле — с заглавной буквы,
 * иначе через запятую (или пробел после «,»/«;», или сразу после перевода строки).
 */
fun appendSpoken(existing: String, spoken: String): String {
    val s = spoken.trim()
    if (s.isEmpty()) return existing
    // Only spaces and tabs are trimmed, so a trailing newline survives and is handled below. For
    // example, "milk " plus " bread" gives "milk, bread".
    val base = existing.trimEnd(' ', '\t')
    // Text made only of whitespace, such as "\n", counts as empty and is replaced. So "" plus
    // "bread" gives "Bread".
    if (base.isBlank()) {
        return s.replaceFirstChar { it.uppercase(Locale.ROOT) }
    }
    return when (base.last()) {
        '\n' -> base + s
        ',', ';' -> "$base $s"
        else -> "$base, $s"
    }
}

fun voiceTag(en: Boolean): String = if (en) "en-US" else "ru-RU"

/**
 * Кнопка голосового ввода.
 */
@Composable
fun VoiceButton(
    voice: VoiceInput,
    en: Boolean,
    onText: (String) -> Unit,
    modifier: Modifier = Modifier
) {
    val c = KopilkaTheme.colors
    val context = LocalContext.current
    // Runs after the system permission dialog returns. It passes the same tag and callback as the
    // direct path, so both routes start recognition the same way.
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) voice.start(voiceTag(en), onText) else voice.denied()
    }
    // Stops recognition when the button leaves composition or a different VoiceInput is passed in,
    // so the microphone is not left listening.
    DisposableEffect(voice) { onDispose { voice.stop() } }

    val pulse = rememberInfiniteTransition(label = "voice")
    val scale = pulse.animateFloat(
        1f, 1.12f, infiniteRepeatable(tween(600), RepeatMode.Reverse), label = "pulse"
    )
    // The transition keeps running all the time, but its value is applied only while listening.
    // Otherwise the scale stays at 1.
    val s = if (voice.listening) scale.value else 1f
    Box(
        modifier = modifier
            .size(52.dp)
            .graphicsLayer {
                scaleX = s; scaleY = s
            }
            .clip(CircleShape)
            .background(if (voice.listening) c.expense else c.card)
            .clickable {
                // A tap while listening only stops dictation. The permission check happens on
                // every start, since the grant can be revoked between taps.
                if (voice.listening) {
                    voice.stopListening()
                } else if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) ==
                    PackageManager.PERMISSION_GRANTED
                ) {
                    voice.start(voiceTag(en), onText)
                } else {
                    launcher.launch(Manifest.permission.RECORD_AUDIO)
                }
            },
        contentAlignment = Alignment.Center
    ) {
        Icon(
            KopilkaIcons.mic,
            if (voice.listening) Ru.VOICE_STOP else Ru.VOICE_START,
            modifier = Modifier.size(26.dp),
            tint = if (voice.listening) Color.White else c.income
        )
    }
}
