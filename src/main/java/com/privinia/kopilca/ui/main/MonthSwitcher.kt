/*
 * The month title between a previous and a next chevron.
 */
package com.privinia.kopilca.ui.main

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import com.privinia.kopilca.data.model.Lang
import com.privinia.kopilca.ui.Ru
import com.privinia.kopilca.ui.theme.Glyph
import com.privinia.kopilca.ui.theme.KopilkaIcons
import com.privinia.kopilca.ui.theme.KopilkaTheme

/** Month switcher; whether a step is allowed is the view model's call (nextMonth stops a year ahead). */
@Composable
fun MonthSwitcher(title: String, onPrev: () -> Unit, onNext: () -> Unit) {
    val c = KopilkaTheme.colors
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        IconButton(onPrev) { Glyph(KopilkaIcons.chevronLeft, 24, c.income, Ru.MONTH_PREV) }
        // Standalone month names come lowercase in Russian ("май 2025"), so the first letter is raised.
        Text(title.replaceFirstChar { it.titlecase(Lang.locale) }, Modifier.weight(1f),
            style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold,
            textAlign = TextAlign.Center)
        IconButton(onNext) { Glyph(KopilkaIcons.chevronRight, 24, c.income, Ru.MONTH_NEXT) }
    }
}
