/*
 * The language, colour-blind and animations block that onboarding and the settings share; each
 * change goes straight to the callbacks that Access carries.
 */
package com.privinia.kopilca.ui.main

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.privinia.kopilca.ui.Ru
import com.privinia.kopilca.ui.theme.KopilkaTheme
import com.privinia.kopilca.ui.theme.Segmented
import com.privinia.kopilca.ui.theme.SoftSwitch

@Composable
fun AccessSettings(access: Access) {
    val c = KopilkaTheme.colors
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text(Ru.LANGUAGE)
        // "" follows the device language (Lang.apply)
        Segmented(
            options = listOf("", "ru", "en"),
            selected = access.language.takeIf { it == "ru" || it == "en" } ?: "",
            onSelect = access.onLanguage,
            modifier = Modifier.fillMaxWidth(),
        ) {
            Text(when (it) { "ru" -> Ru.LANGUAGE_RU; "en" -> Ru.LANGUAGE_EN; else -> Ru.LANGUAGE_SYSTEM }, maxLines = 1)
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(Ru.COLOR_BLIND)
                Text(Ru.COLOR_BLIND_HINT, style = MaterialTheme.typography.bodySmall, color = c.muted)
            }
            SoftSwitch(access.colorBlind, access.onColorBlind)
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(Ru.ANIMATIONS, Modifier.weight(1f))
            SoftSwitch(access.animations, access.onAnimations)
        }
    }
}
