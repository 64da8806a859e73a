/*
 * Renders the quick-entry bottom sheet in two phases, chosen only by q.parsed: a phrase input fed
 * by typing or dictation, then a summary of the drafts parsed from it. The sheet keeps no state of
 * its own beyond the focus requester, voice helper and scroll position; everything else is read
 * from q, and every action goes back through MainViewModel calls. The flow is quickText, then
 * parseQuick, then editDraft or removeDraft per row, then saveDrafts. DraftRow draws one parsed
 * draft with its category, a day-and-note line, and either a signed amount or a missing-amount
 * warning.
 */
package com.privinia.kopilca.ui.main

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.privinia.kopilca.data.model.Categories
import com.privinia.kopilca.data.model.Kind
import com.privinia.kopilca.data.model.Lang
import com.privinia.kopilca.data.model.Money
import com.privinia.kopilca.ui.Ru
import com.privinia.kopilca.ui.theme.CategoryBadge
import com.privinia.kopilca.ui.theme.Glyph
import com.privinia.kopilca.ui.theme.KopilkaIcons
import com.privinia.kopilca.ui.theme.KopilkaTheme
import java.time.LocalDate
import java.util.Locale

private val locale: Locale get() = Lang.locale

/* Модалка «быстрая запись». Две фазы: ввод фразы (текстом или
 * голосом), потом сводка по всем найденным операциям с одной
 * кнопкой «сохранить всё»; в каждую строку можно зайти и
 * поправить детали. */
@Composable
fun QuickSheet(
    q: QuickDraft,
    vm: MainViewModel,
    onStatement: () -> Unit
) {
    // Theme colours are read once per composition and shared by both phases.
    val c = KopilkaTheme.colors
    // Kept across recompositions so the requester attached to the text field is the same one the
    // launched effect asks for focus.
    val focus = remember { FocusRequester() }

    // Dismissing by swipe or scrim goes through vm.closeQuick. skipPartiallyExpanded opens the
    // sheet straight to full height instead of a half-expanded stop.
    ModalBottomSheet(
        onDismissRequest = { vm.closeQuick() },
        modifier = sheetTopGap,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        containerColor = c.bg
    ) {
        // imePadding lifts the content above the keyboard, and navigationBarsPadding keeps the
        // buttons clear of the system navigation bar.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .imePadding()
                .navigationBarsPadding()
                .padding(horizontal = 20.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            Text(Ru.QUICK_TITLE, style = MaterialTheme.typography.titleLarge)

            // The phase depends only on this flag; the input phase uses q.text and the summary
            // phase uses q.drafts.
            if (!q.parsed) {
                // --- фаза ввода --------------------------------
                val context = LocalContext.current
                // Remembered only while the input phase is in composition, so returning from the
                // summary creates a fresh VoiceInput. It is built from the application context.
                val voice = remember { VoiceInput(context.applicationContext) }

                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The live preview exists only on screen. q.text changes just through
                    // onValueChange or the final voice result, so a keystroke during dictation
                    // sends the combined text to vm.quickText. The Done key parses only for
                    // non-blank text, which is the same rule the parse button uses.
                    TextField(
                        // Пока диктуют, распознанное на лету показываем
                        // вслед за набранным.
                        value = if (voice.listening && voice.partial.isNotEmpty())
                            appendSpoken(q.text, voice.partial) else q.text,
                        onValueChange = vm::quickText,
                        modifier = Modifier
                            .weight(1f)
                            .focusRequester(focus),
                        textStyle = MaterialTheme.typography.bodyLarge,
                        placeholder = {
                            Text(Ru.QUICK_HINT, color = c.muted)
                        },
                        keyboardOptions = KeyboardOptions(
                            capitalization = KeyboardCapitalization.Sentences,
                            imeAction = ImeAction.Done
                        ),
                        keyboardActions = KeyboardActions(
                            onDone = { if (q.text.isNotBlank()) vm.parseQuick() }
                        ),
                        singleLine = false,
                        maxLines = 4,
                        minLines = 1,
                        shape = RoundedCornerShape(22.dp),
                        colors = TextFieldDefaults.colors(
                            focusedContainerColor = c.card,
                            unfocusedContainerColor = c.card,
                            focusedIndicatorColor = Color.Transparent,
                            unfocusedIndicatorColor = Color.Transparent,
                            cursorColor = MaterialTheme.colorScheme.onSurface
                        )
                    )
                    Spacer(Modifier.width(12.dp))
                    // When recognition finishes, the spoken phrase is appended to the current
                    // q.text and stored through vm.quickText. That replaces the temporary preview
                    // shown in the field.
                    VoiceButton(
                        voice,
                        Lang.en,
                        { said ->
                            vm.quickText(appendSpoken(q.text, said))
                        }
                    )
                }
                // Одна строка-состояние: идёт запись / ошибка / подсказка.
                when {
                    // The branch order matters: an active recording hides any old error, and an
                    // error hides the help text.
                    voice.listening -> Text(
                        Ru.VOICE_LISTENING, color = c.income,
                        style = MaterialTheme.typography.bodySmall
                    )
                    // Reached only when not listening, so a stale message stays visible until
                    // VoiceInput clears it.
                    voice.message.isNotEmpty() -> Text(
                        voice.message, color = c.expense,
                        style = MaterialTheme.typography.bodySmall
                    )
                    else -> Text(
                        Ru.QUICK_HELP, color = c.muted,
                        style = MaterialTheme.typography.bodySmall
                    )
                }
                // Disabled for empty or whitespace-only text, so parseQuick is never called from
                // here with nothing to parse.
                Button(
                    onClick = { vm.parseQuick() },
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(52.dp),
                    enabled = q.text.isNotBlank()
                ) {
                    Text(Ru.QUICK_PARSE, style = MaterialTheme.typography.titleMedium)
                }
                // Calls vm.quickManual without parsing, and whatever is typed is ignored by this
                // screen.
                TextButton(
                    onClick = vm::quickManual,
                    modifier = Modifier.fillMaxWidth()
                ) {
                    Text(Ru.QUICK_MANUAL, color = c.muted)
                }
                // Загрузка выписки — из этого же окна.
                TextButton(
                    onClick = onStatement,
                    modifier = Modifier.fillMaxWidth()
                ) {
                    Text(Ru.IMPORT_BUTTON, color = c.muted)
                }
                // The key is Unit, so this runs once each time the input phase enters composition.
                // runCatching swallows the exception requestFocus throws if the requester is not
                // yet attached to the field.
                LaunchedEffect(Unit) { runCatching { focus.requestFocus() } }
            } else {
                // --- фаза сводки -------------------------------
                if (q.drafts.isEmpty()) {
                    // With no drafts the count below is 0, so the save button is disabled and only
                    // changing the text remains useful.
                    Text(Ru.QUICK_NOTHING, color = c.expense)
                } else {
                    Text(Ru.QUICK_RESULT, color = c.muted,
                        style = MaterialTheme.typography.bodySmall)
                }
                // Список ограничен по высоте и прокручивается.
                Column(
                    modifier = Modifier
                        .heightIn(max = 420.dp)
                        .verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // Rows pass their list index to the view model, so edit and remove refer to
                    // positions in the current q.drafts. After a removal the list recomposes and
                    // later rows get their new indexes.
                    q.drafts.forEachIndexed { i, form ->
                        DraftRow(
                            form = form,
                            onClick = { vm.editDraft(i) },
                            onRemove = { vm.removeDraft(i) }
                        )
                    }
                }
                // Считаются только строки с суммой.
                val count = q.drafts.count { Money.parse(it.amount) != null }
                // Drafts without a parseable amount stay visible but do not count. For example,
                // three drafts where one amount fails Money.parse give a count of 2, and the
                // button stays enabled.
                Button(
                    onClick = { vm.saveDrafts() },
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(54.dp),
                    enabled = count > 0
                ) {
                    // The "{0}" placeholder in the label is replaced with the count, so a count of
                    // 2 shows the save label with 2.
                    Text(
                        Ru.QUICK_SAVE.replace("{0}", count.toString()),
                        style = MaterialTheme.typography.titleMedium
                    )
                }
                // Returns to the input phase through the view model, which flips q.parsed back.
                TextButton(
                    onClick = vm::backToQuickText,
                    modifier = Modifier.fillMaxWidth()
                ) {
                    Text(Ru.QUICK_BACK)
                }
            }
        }
    }
}

/**
 * Draws one parsed draft as a tappable card. A tap on the body edits the draft, and the trailing
 * button removes it.
 */
@Composable
private fun DraftRow(form: EntryForm, onClick: () -> Unit, onRemove: () -> Unit) {
    val c = KopilkaTheme.colors
    // Parsed once and used for both the sign and the warning branch; null means the amount text is
    // not a valid sum.
    val value = Money.parse(form.amount)
    // clip comes before background and clickable, so both the card fill and the ripple follow the
    // rounded shape. There is no end padding because the close button sits at the edge.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(MaterialTheme.shapes.medium)
            .background(c.card)
            .clickable(onClick = onClick)
            .padding(start = 16.dp, top = 12.dp, bottom = 12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        CategoryBadge(form.category, size = 36.dp)
        Spacer(Modifier.width(12.dp))
        // The weight gives the text column only the space left after the badge and amount, so long
        // titles and notes ellipsize instead of pushing the amount off.
        Column(Modifier.weight(1f)) {
            Text(
                Categories.fullTitle(form.category, form.kind),
                fontWeight = FontWeight.Medium,
                maxLines = 1, overflow = TextOverflow.Ellipsis
            )
            // Compares by LocalDate equality against the system-zone date. If today is 12 March,
            // then 11 March gives the yesterday label and 10 March falls through to Lang.dayMonth.
            val dayLabel = when (form.date) {
                LocalDate.now() -> Ru.TODAY
                LocalDate.now().minusDays(1) -> Ru.YESTERDAY
                else -> Lang.dayMonth(form.date)
            }
            // день и заметка через точку, пустые части пропускаются
            Text(
                listOf(dayLabel, form.note).filter { it.isNotBlank() }.joinToString(" · "),
                color = c.muted, maxLines = 1, overflow = TextOverflow.Ellipsis,
                style = MaterialTheme.typography.bodySmall
            )
        }
        if (value == null) {
            // у строки без суммы вместо суммы — предупреждение
            Text(
                Ru.QUICK_NO_AMOUNT,
                color = c.expense, style = MaterialTheme.typography.bodySmall,
                modifier = Modifier.width(120.dp)
            )
        } else {
            // Only income keeps its sign; every other kind is negated and printed signed, so an
            // expense of 450 shows as -450. Colour follows the same split.
            Text(
                Money.format(if (form.kind == Kind.INCOME) value else -value, signed = true),
                fontWeight = FontWeight.SemiBold,
                color = if (form.kind == Kind.INCOME) c.income else MaterialTheme.colorScheme.onSurface
            )
        }
        // Taps on this button go to onRemove and do not also trigger the row's edit click.
        IconButton(onClick = onRemove) {
            Glyph(KopilkaIcons.close, 20, c.muted, Ru.DELETE)
        }
    }
}
