/*
 * Voice dictation support for text fields. appendSpoken merges a recognized phrase into existing
 * text, and voiceTag turns the language flag into a locale tag. VoiceButton drives a VoiceInput: a
 * tap stops listening if it is active, starts it directly when microphone permission is already
 * granted, and otherwise asks for permission. The permission result then either starts recognition
 * or reports the denial. VoiceInput itself wraps the on-device SpeechRecognizer and exposes its
 * listening flag, live partial text and last message as Compose state.
 */
package com.privinia.kopilca.ui.main

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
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
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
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

    // The pulse exists only while listening: an infinite transition asks for a frame on every
    // vsync for as long as it is composed, so an idle button would keep the screen redrawing.
    val s = if (voice.listening) {
        rememberInfiniteTransition(label = "voice").animateFloat(
            1f, 1.12f, infiniteRepeatable(tween(600), RepeatMode.Reverse), label = "pulse"
        ).value
    } else 1f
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

/**
 * Диктовка только на телефоне: SpeechRecognizer.createOnDeviceSpeechRecognizer (Android 12+).
 * Without an on-device recognizer it reports VOICE_UNAVAILABLE rather than falling back to a
 * network one, as VOICE_LISTENING promises. Call it on the main thread, as SpeechRecognizer wants;
 * its callbacks come there too. [listening], [partial] and [message] are Compose state, so the
 * button and the field recompose as they change.
 */
class VoiceInput(private val context: Context) {
    var listening by mutableStateOf(false)
        private set
    /** Text recognised so far in the running phrase; "" when idle. */
    var partial by mutableStateOf("")
        private set
    /** Last problem to show under the field; cleared by the next start. */
    var message by mutableStateOf("")
        private set
    private var recognizer: SpeechRecognizer? = null

    /** Starts one phrase in the language [tag]; the final text goes to [onText] unless blank. */
    fun start(tag: String, onText: (String) -> Unit) {
        stop()
        message = ""
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S ||
            !SpeechRecognizer.isOnDeviceRecognitionAvailable(context)) {
            message = Ru.VOICE_UNAVAILABLE
            return
        }
        val r = SpeechRecognizer.createOnDeviceSpeechRecognizer(context)
        recognizer = r
        r.setRecognitionListener(object : RecognitionListener {
            override fun onPartialResults(partialResults: Bundle?) {
                if (recognizer === r) partial = first(partialResults)
            }
            override fun onResults(results: Bundle?) {
                val text = first(results)
                if (!finish(r)) return
                if (text.isBlank()) message = Ru.VOICE_NOTHING else onText(text)
            }
            override fun onError(error: Int) {
                if (!finish(r)) return
                message = when (error) {
                    SpeechRecognizer.ERROR_NO_MATCH, SpeechRecognizer.ERROR_SPEECH_TIMEOUT -> Ru.VOICE_NOTHING
                    SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS -> Ru.VOICE_NO_PERMISSION
                    SpeechRecognizer.ERROR_LANGUAGE_NOT_SUPPORTED,
                    SpeechRecognizer.ERROR_LANGUAGE_UNAVAILABLE -> Ru.VOICE_NO_LANGUAGE
                    else -> Ru.VOICE_FAILED
                }
            }
            override fun onReadyForSpeech(params: Bundle?) {}
            override fun onBeginningOfSpeech() {}
            override fun onRmsChanged(rmsdB: Float) {}
            override fun onBufferReceived(buffer: ByteArray?) {}
            override fun onEndOfSpeech() {}
            override fun onEvent(eventType: Int, params: Bundle?) {}
        })
        r.startListening(Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
            .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
            .putExtra(RecognizerIntent.EXTRA_LANGUAGE, tag)
            .putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true)
            .putExtra(RecognizerIntent.EXTRA_PREFER_OFFLINE, true))
        listening = true
        partial = ""
    }

    /** Ends the phrase early; what was heard still arrives through onResults. */
    fun stopListening() {
        recognizer?.stopListening()
    }

    /** Drops the running phrase, if any, and frees the recognizer (the button leaving the screen). */
    fun stop() {
        recognizer?.let { it.cancel(); finish(it) }
    }

    /** The microphone permission was refused in the system dialog. */
    fun denied() {
        message = Ru.VOICE_NO_PERMISSION
    }

    private fun first(b: Bundle?): String =
        b?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)?.firstOrNull().orEmpty()

    // A replaced recognizer was already destroyed by stop(), so a late callback of its own is
    // ignored: the state belongs to the current one. Returns whether r was the current one.
    private fun finish(r: SpeechRecognizer): Boolean {
        if (recognizer !== r) return false
        r.destroy()
        recognizer = null
        listening = false
        partial = ""
        return true
    }
}
