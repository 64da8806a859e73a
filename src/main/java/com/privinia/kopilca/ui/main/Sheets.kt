/*
 * Renders the modal bottom sheet for creating or editing an entry, with a recurrence picker and an
 * inline new-category field. Every control reads the EntryForm it was given and writes back only
 * through vm.form, a transform from the current form to an updated copy, so each change comes back
 * as a new f and recomposes the sheet. The content is split into a scrollable column of fields and
 * a pinned action column (category wheel, save, delete or cancel) that stays visible above the
 * keyboard. Local remembered flags decide which extra UI is open: the new-category field, the
 * subcategory dialog or the date picker.
 */
package com.privinia.kopilca.ui.main

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.privinia.kopilca.data.model.Categories
import com.privinia.kopilca.data.model.Kind
import com.privinia.kopilca.data.model.Lang
import com.privinia.kopilca.data.model.RepeatPeriod
import com.privinia.kopilca.ui.Ru
import com.privinia.kopilca.ui.theme.CategoryIconPicker
import com.privinia.kopilca.ui.theme.Glyph
import com.privinia.kopilca.ui.theme.KopilkaIcons
import com.privinia.kopilca.ui.theme.KopilkaTheme
import com.privinia.kopilca.ui.theme.Segmented
import com.privinia.kopilca.ui.theme.SoftChip
import com.privinia.kopilca.ui.theme.SoftField

import java.time.DayOfWeek
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset

/**
 * Keeps the sheet's top edge below the status bar, with 16dp more of gap.
 */
val sheetTopGap = Modifier.statusBarsPadding().padding(top = 16.dp)

/** Bottom sheet for creating or editing an entry. */
@OptIn(ExperimentalMaterial3Api::class, ExperimentalLayoutApi::class)
@Composable
fun EntrySheet(
    f: EntryForm,
    vm: MainViewModel,
    onStatement: () -> Unit,
) {
    val c = KopilkaTheme.colors
    val amountRequester = remember { FocusRequester() }
    // newCategoryOpen shows or hides the animated new-category field under the wheel, subcategoryOf
    // holds the parent key for the subcategory dialog (null means the dialog is closed), and
    // datePickerOpen shows the calendar dialog.
    var newCategoryOpen by remember { mutableStateOf(false) }
    var datePickerOpen by remember { mutableStateOf(false) }
    var subcategoryOf by remember { mutableStateOf<String?>(null) }
    val positions by vm.positions.collectAsStateWithLifecycle()

    ModalBottomSheet(
        onDismissRequest = { vm.closeForm() },
        modifier = sheetTopGap,
        sheetState = rememberModalBottomSheetState(true),
        containerColor = c.bg,
    ) {
        // The outer column fills the sheet and is pushed up by the keyboard and navigation bar
        // insets, so the pinned actions at its bottom stay reachable while typing.
        Column(
            modifier = Modifier.fillMaxWidth().fillMaxHeight()
                .imePadding().navigationBarsPadding(),
        ) {
        Column(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                // fade the content at the bottom edge before the pinned actions
                // (graphicsLayer is needed so DstIn erases only this layer)
                .graphicsLayer { compositingStrategy = CompositingStrategy.Offscreen }
                .drawWithContent {
                    // The content is drawn first; the DstIn rect then keeps it where the gradient
                    // is black and erases it where it is transparent, fading the last 28dp to
                    // nothing. The draw modifiers sit before verticalScroll, so they act on the
                    // fixed viewport and the fade stays at the visible bottom edge rather than
                    // moving with the scrolled content.
                    drawContent()
                    val fade = 28.dp.toPx()
                    drawRect(
                        Brush.verticalGradient(
                            listOf(Color.Black, Color.Transparent),
                            startY = size.height - fade, endY = size.height,
                        ),
                        blendMode = BlendMode.DstIn,
                    )
                }
                .verticalScroll(rememberScrollState())
                .padding(start = 20.dp, end = 20.dp, top = 8.dp, bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
        Text(
            when {
                // A draft takes priority over editing: a form with draft >= 0 is titled as a draft
                // even when editing is set.
                f.draft >= 0 -> Ru.DRAFT_EDIT
                f.editing != null -> Ru.EDIT
                f.kind == Kind.INCOME -> Ru.NEW_INCOME
                else -> Ru.NEW_EXPENSE
            },
            style = MaterialTheme.typography.titleLarge,
        )

        // income/expense segmented toggle (changes the category set below)
        Segmented(
            options = listOf(Kind.INCOME, Kind.EXPENSE),
            selected = f.kind,
            onSelect = { k ->
                // switching kind: restore the edited entry's category if it has the target kind
                vm.form { current ->
                    val restored = current.editing?.takeIf { it.kind == k.key }?.category ?: ""
                    // Reselecting the current kind keeps the category. Switching kind restores the
                    // edited entry's category only if that entry has the target kind, otherwise it
                    // clears the category to "", which falls back to that kind's first category
                    // further down.
                    current.copy(kind = k,
                        category = if (current.kind == k) current.category else restored)
                }
            },
            modifier = Modifier.fillMaxWidth(), // 2 segments at the same width as the field below
            height = 48.dp,
        ) { k ->
            Icon(if (k == Kind.INCOME) KopilkaIcons.arrowUp else KopilkaIcons.arrowDown,
                null, Modifier.size(20.dp).rotate(if (k == Kind.INCOME) 45f else -45f),
                tint = if (k == Kind.INCOME) c.income else c.expense)
            Spacer(Modifier.width(8.dp))
            Text(if (k == Kind.INCOME) Ru.KIND_INCOME else Ru.KIND_EXPENSE, maxLines = 1)
        }

        // amount
        SoftField(
            value = f.amount,
            onValueChange = { v -> vm.form {
                // Keeps only digits, comma, dot and space, capped at 16 characters, so typing
                // "1a2,5" stores "12,5"; parsing and validation are left to the view model, whose
                // message arrives in f.error.
                it.copy(amount = v.filter { ch -> ch.isDigit() || ch in ",. " }.take(16))
            } },
            modifier = Modifier.fillMaxWidth().focusRequester(amountRequester),
            textStyle = MaterialTheme.typography.headlineMedium.copy(color = MaterialTheme.colorScheme.onSurface),
            label = { Text(Ru.AMOUNT) },
            suffix = { Text("₽") },
            supportingText = if (f.error.isNotEmpty()) {
                { Text(f.error) }
            } else null,
            isError = f.error.isNotEmpty(),
            keyboardOptions = KeyboardOptions(
                keyboardType = KeyboardType.Decimal,
                imeAction = ImeAction.Done,
            ),
            singleLine = true,
        )

        // An empty category resolves to the first category of the current kind, so the chips and
        // the wheel always have a concrete selection.
        val category = f.category.ifEmpty { Categories.of(f.kind).first().key }
        val hidden by vm.hidden.collectAsStateWithLifecycle()
        val root = Categories.root(category)
        // Subcategory chips appear only when subcategories are switched on and the root is not
        // disputed, not an own transfer and not one of the two catch-all "other" keys.
        if (Categories.subsOn && root !in Categories.DISPUTED &&
            root !in Categories.OWN_TRANSFERS && root != "other" && root != "other_income") {
            Text(Ru.SUBCATEGORY_TITLE.replace("{0}", Categories.byKey(root, f.kind).title),
                color = c.muted)
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // This chip selects the root itself, and it is marked selected only when no
                // subcategory is chosen.
                SoftChip(onClick = { vm.form { it.copy(category = root) } },
                    label = { Text(Ru.SUBCATEGORY_NONE, Modifier.padding(vertical = 8.dp)) },
                    selected = category == root)
                Categories.subsOf(root).forEach { sub ->
                    SoftChip(onClick = { vm.form { it.copy(category = sub.key) } },
                        label = { Text(sub.title, Modifier.padding(vertical = 8.dp)) },
                        selected = category == sub.key)
                }
                // Opens the subcategory dialog for this root; the dialog itself is composed below,
                // outside the FlowRow.
                SoftChip(onClick = { subcategoryOf = root },
                    label = { Text(Ru.ADD) },
                    selected = false,
                    leadingIcon = { Glyph(KopilkaIcons.add, 18, c.income) })
            }
        }
        // onCreate returns "" on success, after selecting the new subcategory, or the empty-name
        // message when createCategory returns null, so the dialog gets back either no error or a
        // text to show.
        subcategoryOf?.let { parent ->
            NewCategoryDialog(
                title = Ru.SUBCATEGORY_DIALOG.replace("{0}",
                    Categories.byKey(parent, f.kind).title),
                onClose = { subcategoryOf = null },
                onCreate = { name ->
                    vm.createCategory(name, f.kind, parent)?.let { sub ->
                        vm.form { it.copy(category = sub.key) }
                        ""
                    } ?: Ru.CATEGORY_NAME_EMPTY
                },
            )
        }
        // position chips, right after the category
        if (positions.isNotEmpty()) {
            Text(
                if (f.kind == Kind.INCOME) Ru.POSITION_TO else Ru.POSITION_FROM,
                color = c.muted,
            )
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // The dash chip clears the position to "", and it is selected whenever no position
                // is set.
                SoftChip(onClick = { vm.form { it.copy(position = "") } },
                    label = { Text("—") },
                    selected = f.position.isEmpty())
                positions.forEach { pos ->
                    SoftChip(onClick = { vm.form { it.copy(position = pos.id) } },
                        label = { Text(pos.name, Modifier.padding(vertical = 8.dp)) },
                        selected = f.position == pos.id)
                }
            }
        }

        Text(Ru.DATE, color = c.muted)
        // today is read on each recomposition, so the Today and Yesterday chips follow the device
        // clock.
        val today = LocalDate.now()
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            SoftChip(onClick = { vm.form { it.copy(date = today) } },
                label = { Text(Ru.TODAY) },
                selected = f.date == today)
            val yesterday = today.minusDays(1)
            SoftChip(onClick = { vm.form { it.copy(date = yesterday) } },
                label = { Text(Ru.YESTERDAY) },
                selected = f.date == yesterday)
            // any other day — picked from a calendar
            val otherDay = f.date != today && f.date != yesterday
            SoftChip(onClick = { datePickerOpen = true },
                label = {
                    Text(if (otherDay) Lang.dayMonth(f.date) else Ru.PICK_DATE,
                        Modifier.padding(vertical = 8.dp))
                },
                selected = otherDay,
                leadingIcon = {
                    Icon(KopilkaIcons.calendar, null, Modifier.size(18.dp), tint = c.muted)
                })
        }

        // note — single-line field
        SoftField(
            value = f.note,
            onValueChange = { v -> vm.form { it.copy(note = v.take(200)) } },
            modifier = Modifier.fillMaxWidth(),
            label = { Text(Ru.NOTE) },
            singleLine = true,
        )

        // recurrence — chevrons + day chips
        RepeatPicker(f, vm)

        } // Column (scrollable content)
        // actions — pinned at the bottom, outside the scroll, always in view
        val editingRoot = f.editing?.category?.let { Categories.root(it) }
        Column(
            Modifier.fillMaxWidth()
                .shadow(16.dp, RoundedCornerShape(topStart = 28.dp, topEnd = 28.dp), clip = false)
                .background(c.card, RoundedCornerShape(topStart = 28.dp, topEnd = 28.dp))
                .padding(start = 20.dp, end = 20.dp, top = 8.dp, bottom = 8.dp)
        ) {
        val hidden by vm.hidden.collectAsStateWithLifecycle()
        // Hidden categories are dropped from the wheel, except the root currently selected in the
        // form and the edited entry's root, so the wheel never loses the category the form points
        // at.
        val allowed = Categories.of(f.kind).filterNot {
            it.key in hidden && it.key != Categories.root(f.category) && it.key != editingRoot
        }
        // the wheel restarts whenever the kind or the visible category set changes
        key(f.kind, allowed.joinToString(",") { it.key }) {
            // The selected key uses the same empty-category fallback as the chips above, reduced
            // to its root because the wheel lists roots only.
            CategoryWheel(
                items = allowed,
                selected = Categories.root(f.category.ifEmpty { Categories.of(f.kind).first().key }),
                onSelect = { k ->
                    newCategoryOpen = false
                    vm.form { if (Categories.root(it.category) == k) it else it.copy(category = k) }
                },
                onNew = { newCategoryOpen = true },
            )
        }
        AnimatedVisibility(
            visible = newCategoryOpen,
            enter = expandVertically(tween(260)) + fadeIn(tween(260)),
            exit = shrinkVertically(tween(220)) + fadeOut(tween(220)),
        ) {
            // NewCategoryField is composed only while visible, so its name, icon and error start
            // fresh each time the field opens, and its focus effect runs on each opening.
            NewCategoryField(f.kind, vm, onCreated = { newCategoryOpen = false })
        }
        Button(onClick = remember(vm) { EntrySheetSaveForm(vm) }, modifier = Modifier.fillMaxWidth().height(54.dp)) {
            Text(Ru.SAVE)
        }
        // Delete is shown for an existing entry. For a new entry without a suggestion or draft the
        // button offers the statement through onStatement; otherwise no second button is shown.
        if (f.editing != null) {
            TextButton(
                onClick = remember(vm) { EntrySheetDeleteEditing(vm) },
                modifier = Modifier.fillMaxWidth(),
            ) {
                Text(Ru.DELETE, color = c.expense)
            }
        } else if (f.suggestion.isEmpty() && f.draft < 0) {
            // new entry without a suggestion or draft: offer the statement
            TextButton(onClick = onStatement, modifier = Modifier.fillMaxWidth()) {
                Text(Ru.IMPORT_BUTTON)
            }
        }
        }
        } // outer sheet column
    }

    // new entry: focus the amount as soon as the sheet opens
    LaunchedEffect(Unit) {
        // LaunchedEffect(Unit) runs once when the sheet enters composition. runCatching absorbs
        // the exception requestFocus throws if the requester is not yet attached to the field.
        if (f.editing == null) runCatching { amountRequester.requestFocus() }
    }

    if (datePickerOpen) {
        // The form date is converted to UTC midnight millis, and the confirmed millis are read
        // back in UTC, so the same day round-trips without shifting in zones behind or ahead of
        // UTC.
        val pickerState = rememberDatePickerState(
            initialSelectedDateMillis = f.date.atStartOfDay()
                .toInstant(ZoneOffset.UTC).toEpochMilli(),
        )
        DatePickerDialog(
            onDismissRequest = { datePickerOpen = false },
            confirmButton = {
                TextButton(onClick = {
                    pickerState.selectedDateMillis?.let { ms ->
                        val day = Instant.ofEpochMilli(ms)
                            .atZone(ZoneOffset.UTC).toLocalDate()
                        vm.form { it.copy(date = day) }
                    }
                    datePickerOpen = false
                }) { Text(Ru.DONE) }
            },
            dismissButton = {
                TextButton({ datePickerOpen = false }) { Text(Ru.CANCEL) }
            },
        ) { DatePicker(pickerState) }
    }
}

/** Recurrence field: chevrons cycle through the periods, plus a day choice per period. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun RepeatPicker(form: EntryForm, model: MainViewModel) {
    val c = KopilkaTheme.colors
    // The empty string stands for "no repeat" and leads the list, followed by the period keys in
    // RepeatPeriod order.
    val repeats = listOf("") + RepeatPeriod.entries.map { it.key }
    // An unknown repeat value is not in the list, so indexOf returns -1 and is treated as the
    // no-repeat slot.
    val idx = repeats.indexOf(form.repeat).coerceAtLeast(0)
    fun go(step: Int) {
        // Adding repeats.size before the modulo keeps the index non-negative: with four slots and
        // idx 0, stepping -1 gives (0 - 1 + 4) % 4 = 3, the last period, so the chevrons wrap in
        // both directions.
        val repeat = repeats[(idx + step + repeats.size) % repeats.size]
        // The repeat day is seeded from the form date: the ISO weekday (Monday = 1 to Sunday = 7)
        // for weekly, the day of month (1 to 31) for monthly, and 0 for yearly or none.
        model.form { it.copy(repeat = repeat, repeatDay = when (repeat) {
            "week" -> it.date.dayOfWeek.value
            "month" -> it.date.dayOfMonth
            else -> 0
        }) }
    }
    Row(horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
        modifier = Modifier.fillMaxWidth()) {
        Text(Ru.REPEAT, Modifier.weight(1f))
        IconButton({ go(-1) }) { Glyph(KopilkaIcons.chevronLeft, 24, c.income, Ru.MONTH_PREV) }
        Text(when (form.repeat) {
            "week" -> Ru.REPEAT_WEEK
            "month" -> Ru.REPEAT_MONTH
            "year" -> Ru.REPEAT_YEAR
            else -> Ru.REPEAT_NEVER
        }, Modifier.width(150.dp), fontWeight = FontWeight.SemiBold,
            textAlign = TextAlign.Center)
        IconButton({ go(1) }) { Glyph(KopilkaIcons.chevronRight, 24, c.income, Ru.MONTH_NEXT) }
    }
    when (form.repeat) {
        "month" -> {
            val daySpacedBy = 8.dp
            // The row opens with day (repeatDay - 2) as the first visible chip, so the selected
            // day has two days in view before it: day 15 starts at index 12, which is day 13. Days
            // 1 to 3 clamp to index 0.
            LazyRow(horizontalArrangement = Arrangement.spacedBy(daySpacedBy),
                state = rememberLazyListState(
                    (form.repeatDay - 3).coerceAtLeast(0))) {
                // The chips for days 1 to 31 sit at indices 0 to 30, so d is always index + 1.
                items(31) { i ->
                    val d = i + 1
                    SoftChip({ model.form { it.copy(repeatDay = d) } },
                        { Text(d.toString()) },
                        selected = form.repeatDay == d)
                }
            }
            // days past 28 are missing in some months: explicit hint
            if (form.repeatDay > 28)
                // Shown for days 29 to 31 only, with the chosen day substituted into the hint
                // text.
                Text(Ru.REPEAT_SHORT_MONTH.replace("{0}", form.repeatDay.toString()),
                    color = c.muted, style = MaterialTheme.typography.bodySmall)
        }
        "year" ->
            Text(Ru.REPEAT_YEAR_HINT.replace("{0}", Lang.dayMonth(form.date)),
                color = c.muted, style = MaterialTheme.typography.bodySmall)
        "week" ->
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // The chips follow DayOfWeek order from Monday to Sunday, and each stores the ISO
                // value 1 to 7, matching what go() seeds for weekly.
                enumValues<DayOfWeek>().forEach { dow ->
                    SoftChip({ model.form { it.copy(repeatDay = dow.value) } },
                        {
                            // Short weekday names in the app locale, with the first letter
                            // title-cased.
                            Text(dow.getDisplayName(java.time.format.TextStyle.SHORT, Lang.locale)
                                .replaceFirstChar { ch -> ch.titlecase() })
                        },
                        selected = form.repeatDay == dow.value)
                }
            }
    }
}

/** New-category field with icon picker above. Create → selects the category. */
@Composable
private fun NewCategoryField(
    kind: Kind,
    model: MainViewModel,
    onCreated: () -> Unit,
) {
    val c = KopilkaTheme.colors
    var name by remember { mutableStateOf("") }
    var icon by remember { mutableStateOf("") }
    var error by remember { mutableStateOf("") }
    val requester = remember { FocusRequester() }

    // A null from createCategory is treated as an invalid name: the error is set and the function
    // returns before touching the form. On success the new key is selected and onCreated closes
    // the field.
    fun create() {
        val created = model.createCategory(name, kind, icon = icon)
            ?: run {
                error = Ru.CATEGORY_NAME_EMPTY
                return
            }
        model.form { it.copy(category = created.key) }
        onCreated()
    }

    Column {
        // icon picker above the name field
        CategoryIconPicker(
            selected = icon, onPick = { icon = it },
            modifier = Modifier.fillMaxWidth().padding(bottom = 12.dp),
        )
        // name + create button in one line
        Row(Modifier.fillMaxWidth().padding(bottom = 12.dp),
            verticalAlignment = Alignment.CenterVertically) {
            // Names are capped at 40 characters, and any edit clears an error left by a failed
            // create.
            SoftField(name, { name = it.take(40); error = "" },
                modifier = Modifier.weight(1f).focusRequester(requester),
                placeholder = { Text(Ru.NEW_CATEGORY) },
                isError = error.isNotEmpty(),
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                keyboardActions = KeyboardActions(onDone = { create() }),
                singleLine = true)
            Spacer(Modifier.width(12.dp))
            // The keyboard's Done action and this button share create(), so both validate and
            // select the new category the same way.
            TextButton({ create() }) { Text(Ru.QUICK_PARSE, color = c.income, fontWeight = FontWeight.SemiBold) }
        }
    }

    LaunchedEffect(Unit) {
        // Focuses the name field as soon as it appears; runCatching absorbs the failure if the
        // requester is not attached yet.
        runCatching { requester.requestFocus() }
    }
}
