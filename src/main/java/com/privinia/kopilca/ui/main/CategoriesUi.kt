/*
 * Builds the category settings section of the main screen and the dialogs it opens.
 * CategoriesSetting reads the hidden keys, the subcategory switch and the custom-category flow
 * from MainViewModel. It lists the visible expense and income categories as chips, followed by a
 * separate list of hidden ones that come back on tap. A chip opens HideCategoryDialog directly, or
 * CategorySettingsDialog when subcategories are on; that dialog's hide button closes it and passes
 * the key on to the hide confirmation. NewCategoryDialog is reused to create categories, create
 * subcategories and rename them; its onCreate callback returns an error text, and the dialog
 * closes only when that text is empty.
 */
package com.privinia.kopilca.ui.main

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.privinia.kopilca.data.model.Categories
import com.privinia.kopilca.data.model.Kind
import com.privinia.kopilca.ui.Ru
import com.privinia.kopilca.ui.theme.CategoryIconPicker
import com.privinia.kopilca.ui.theme.CategoryIcons
import com.privinia.kopilca.ui.theme.Glyph
import com.privinia.kopilca.ui.theme.KopilkaIcons
import com.privinia.kopilca.ui.theme.KopilkaTheme
import com.privinia.kopilca.ui.theme.SoftChip
import com.privinia.kopilca.ui.theme.SoftField
import com.privinia.kopilca.ui.theme.SoftSwitch
import com.privinia.kopilca.ui.theme.categoryColor

/** Подтверждение скрытия категории: в тексте — число операций в ней. */
@Composable
internal fun HideCategoryDialog(key: String, count: Int, onConfirm: () -> Unit, onClose: () -> Unit) {
    val k = KopilkaTheme.colors
    val title = Categories.byKey(key).title
    // The title puts the category title into {0} and the body puts the count into {1}. Confirming
    // calls onConfirm before onClose, so the action runs first and the dialog is dismissed
    // afterwards.
    AlertDialog(
        onDismissRequest = onClose,
        title = { Text(Ru.CATEGORY_HIDE_TITLE.replace("{0}", title)) },
        text = { Text(Ru.CATEGORY_HIDE_TEXT.replace("{1}", count.toString())) },
        confirmButton = {
            TextButton(onClick = { onConfirm(); onClose() }) { Text(Ru.CATEGORY_HIDE, color = k.expense) }
        },
        dismissButton = { TextButton(onClick = onClose) { Text(Ru.CANCEL) } }
    )
}

/**
 * Emits several sibling elements without a wrapping layout, so their placement comes from the
 * caller. Three remembered variables, hideKey, subDlg and creating, each show their dialog while
 * non-null, and resetting one to null removes that dialog.
 */
@Composable
internal fun CategoriesSetting(model: MainViewModel) {
    val k = KopilkaTheme.colors
    // Membership in hidden decides whether a category appears in the flow rows for its kind or in
    // the restore list at the end.
    val hidden by model.hidden.collectAsStateWithLifecycle()
    // Чтение подписывает экран на изменения своих категорий.
    model.customCategories.collectAsStateWithLifecycle().value
    var hideKey by remember { mutableStateOf<String?>(null) }
    // While a key is set, the confirmation shows the current count from countIn. Both confirm and
    // cancel end in the close lambda that resets hideKey to null.
    hideKey?.let { key ->
        HideCategoryDialog(key, model.countIn(key), { model.hideCategory(key) }, { hideKey = null })
    }
    var subDlg by remember { mutableStateOf<Pair<String, Kind>?>(null) }
    // The key is paired with its Kind because CategorySettingsDialog resolves titles with
    // byKey(key, kind). onHide clears subDlg and sets hideKey in one callback, so the settings
    // dialog is swapped for the hide confirmation.
    subDlg?.let { (key, kind) ->
        CategorySettingsDialog(key, kind, model, onHide = { subDlg = null; hideKey = key }, onClose = { subDlg = null })
    }
    // Диалог новой категории выбранного типа: имя и значок.
    var creating by remember { mutableStateOf<Kind?>(null) }
    creating?.let { kind ->
        var draftIcon by remember { mutableStateOf("") }
        NewCategoryDialog(
            onCreate = { name -> if (model.createCategory(name, kind, icon = draftIcon) == null) Ru.CATEGORY_NAME_EMPTY else "" },
            onClose = { creating = null },
            icon = draftIcon, onIcon = { draftIcon = it },
        )
    }
    // subsOn decides what a chip tap does, which trailing glyph is drawn and whether the tap hint
    // appears.
    val subsOn by model.subsOn.collectAsStateWithLifecycle()
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f).padding(end = 12.dp)) {
            Text(Ru.SUBCATEGORIES_ON)
            Text(Ru.SUBCATEGORIES_ON_HINT, style = MaterialTheme.typography.bodySmall, color = k.muted)
        }
        Spacer(Modifier.width(16.dp))
        // The switch only forwards to setSubsOn; its checked state comes back through the subsOn
        // flow.
        SoftSwitch(checked = subsOn, onCheckedChange = { model.setSubsOn(it) })
    }
    if (subsOn) {
        Text(Ru.CATEGORIES_TAP, style = MaterialTheme.typography.bodySmall, color = k.muted)
    }
    Text(Ru.CATEGORIES_HINT, style = MaterialTheme.typography.bodySmall, color = k.muted)
    // Each triple holds the section heading, the kind passed to the new-category and settings
    // dialogs, and that kind's full category list; expense comes first.
    val groups = listOf(
        Triple(Ru.EXPENSE, Kind.EXPENSE, Categories.of(Kind.EXPENSE)),
        Triple(Ru.INCOME, Kind.INCOME, Categories.of(Kind.INCOME)),
    )
    for ((label, kind, all) in groups) {
        Text(label, style = MaterialTheme.typography.labelLarge, color = k.muted)
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Скрытые категории показываются ниже отдельным списком.
            for (c in all.filter { it.key !in hidden }) {
                // A count above zero is appended after a dot. For example, a category with 3
                // subcategories shows its title followed by · 3, while 0 shows the bare title.
                val subs = Categories.subsOf(c.key).size
                // При включённых подкатегориях тап открывает настройки категории, иначе — скрытие.
                SoftChip(
                    onClick = {
                        if (subsOn) subDlg = c.key to kind else hideKey = c.key
                    },
                    label = {
                        Text(if (subs > 0) "${c.title} · $subs" else c.title)
                    },
                    leadingIcon = {
                        Icon(CategoryIcons.of(c.key), null, Modifier.size(18.dp), tint = categoryColor(c.key))
                    },
                    trailing = {
                        // Шеврон при включённых подкатегориях, крестик при выключенных.
                        if (subsOn) Glyph(KopilkaIcons.chevronRight, 18, k.muted)
                        else Glyph(KopilkaIcons.close, 16, k.muted)
                    },
                )
            }
            // The add chip always comes last in each row and opens the new-category dialog for
            // that row's kind.
            NewCategoryChip { creating = kind }
        }
    }
    // Скрытые категории возвращаются тапом по фишке.
    val hiddenAll = (Categories.of(Kind.EXPENSE) + Categories.of(Kind.INCOME))
        .filter { it.key in hidden }
    // hiddenAll joins both kinds, expense first, and keeps only hidden keys. When nothing is
    // hidden, the heading and the row are skipped entirely.
    if (hiddenAll.isNotEmpty()) {
        Text(Ru.CATEGORIES_HIDDEN, style = MaterialTheme.typography.labelLarge, color = k.muted)
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            for (c in hiddenAll) {
                // A tap restores the key through the model; the chip leaves this list once the
                // hidden flow emits without that key.
                SoftChip(
                    onClick = { model.restoreCategory(c.key) },
                    label = { Text(c.title) },
                    leadingIcon = { Icon(CategoryIcons.of(c.key), null, Modifier.size(18.dp), tint = categoryColor(c.key)) },
                    trailing = { Text(Ru.CATEGORY_RESTORE, color = k.income) },
                )
            }
        }
    }
}

/** Диалог ввода имени категории; onCreate возвращает текст ошибки или пустую строку. */
@Composable
internal fun NewCategoryDialog(
    onCreate: (name: String) -> String,
    onClose: () -> Unit,
    title: String = Ru.NEW_CATEGORY,
    initial: String = "",
    confirm: String = Ru.CATEGORY_CREATE,
    // Выбор значка показывается, только если задан onIcon.
    icon: String = "",
    onIcon: ((String) -> Unit)? = null,
) {
    // name and error are remembered once per dialog instance, so initial only seeds name on first
    // composition.
    var name by remember { mutableStateOf(initial) }
    var error by remember { mutableStateOf("") }
    AlertDialog(
        onDismissRequest = onClose,
        title = { Text(title) },
        text = {
            Column {
                // The picker receives the current icon and reports a selection through onIcon; the
                // caller keeps the chosen value and passes it back in as icon.
                onIcon?.let { CategoryIconPicker(icon, it, Modifier.fillMaxWidth().padding(bottom = 12.dp)) }
                // Each edit cuts input to 30 characters and clears any shown error. The keyboard
                // Done action and the confirm button run the same steps: store onCreate's result
                // as error and close only when it is empty. A rejected name therefore keeps the
                // dialog open with the message under the field.
                SoftField(
                    value = name,
                    onValueChange = { name = it.take(30); error = "" },
                    modifier = Modifier.fillMaxWidth(),
                    placeholder = { Text(Ru.CATEGORY_NAME_HINT) },
                    singleLine = true,
                    supportingText = if (error.isNotEmpty()) ({ Text(error) }) else null,
                    isError = error.isNotEmpty(),
                    keyboardOptions = KeyboardOptions(
                        capitalization = KeyboardCapitalization.Sentences,
                        imeAction = ImeAction.Done,
                    ),
                    keyboardActions = KeyboardActions(onDone = {
                        error = onCreate(name)
                        if (error.isEmpty()) onClose()
                    }),
                )
            }
        },
        confirmButton = {
            TextButton(onClick = {
                error = onCreate(name)
                if (error.isEmpty()) onClose()
            }) { Text(confirm) }
        },
        dismissButton = { TextButton(onClick = onClose) { Text(Ru.CANCEL) } }
    )
}

/** Фишка добавления новой категории. */
@Composable
internal fun NewCategoryChip(onClick: () -> Unit) {
    SoftChip(
        onClick = onClick,
        label = CategoriesUiSlots.newCategoryChipLabel,
        leadingIcon = { Glyph(KopilkaIcons.add, 18, KopilkaTheme.colors.muted) },
    )
}

/** Настройки категории: подкатегории (добавление, переименование, удаление),
 *  переименование своей категории и скрытие. */
@Composable
private fun CategorySettingsDialog(
    key: String, kind: Kind, model: MainViewModel, onHide: () -> Unit, onClose: () -> Unit,
) {
    val k = KopilkaTheme.colors
    // Чтение подписывает диалог на изменения своих категорий.
    model.customCategories.collectAsStateWithLifecycle().value
    // cat is resolved with the kind handed over from the chip, and subs lists its subcategories;
    // each subcategory row offers renaming and deletion.
    val cat = Categories.byKey(key, kind)
    val subs = Categories.subsOf(key)
    // adding opens the subcategory creator. renaming holds the key being renamed, which is either
    // a subcategory or the category itself. deleting holds the subcategory awaiting confirmation.
    var adding by remember { mutableStateOf(false) }
    var renaming by remember { mutableStateOf<String?>(null) }
    var deleting by remember { mutableStateOf<String?>(null) }
    AlertDialog(
        onDismissRequest = onClose,
        title = { Text(cat.title) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // The heading, the empty hint and the add button depend on Categories.subsOn,
                // while existing subcategory rows are listed regardless of it.
                if (Categories.subsOn) {
                    Text(Ru.SUBCATEGORIES, style = MaterialTheme.typography.labelLarge, color = k.muted)
                }
                if (Categories.subsOn && subs.isEmpty()) {
                    Text(Ru.SUBCATEGORIES_EMPTY, style = MaterialTheme.typography.bodySmall, color = k.muted)
                }
                for (s in subs) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(s.title, Modifier.weight(1f))
                        TextButton(onClick = { renaming = s.key }, content = CategoriesUiSlots.renameText)
                        IconButton(onClick = { deleting = s.key }) {
                            Glyph(KopilkaIcons.close, 20, k.expense, Ru.DELETE)
                        }
                    }
                }
                if (Categories.subsOn) {
                    TextButton(onClick = { adding = true }, content = CategoriesUiSlots.newSubcategoryButtonContent)
                }
                // Свои категории (ключ с префиксом "c_") можно переименовать.
                if (key.startsWith(Categories.CUSTOM_PREFIX)) {
                    TextButton(onClick = { renaming = key }, content = CategoriesUiSlots.renameCategoryText)
                }
            }
        },
        confirmButton = {
            TextButton(onClick = onClose) { Text(Ru.DONE) }
        },
        dismissButton = {
            TextButton(onClick = onHide) { Text(Ru.CATEGORY_HIDE_BUTTON, color = k.expense) }
        }
    )
    // The creator passes key as the parent to createCategory and maps a null result to the same
    // error as top-level creation. No icon picker is shown because onIcon is not given.
    if (adding) {
        NewCategoryDialog(
            title = Ru.SUBCATEGORY_DIALOG.replace("{0}", cat.title),
            onCreate = { name -> if (model.createCategory(name, kind, key) == null) Ru.CATEGORY_NAME_EMPTY else "" },
            onClose = { adding = false }
        )
    }
    // Renaming prefills the current title of rk and uses renameCategory's return value directly as
    // the error text, so an empty string closes the dialog.
    renaming?.let { rk ->
        NewCategoryDialog(
            title = Ru.RENAME_TITLE, initial = Categories.byKey(rk, kind).title,
            confirm = Ru.SAVE,
            onCreate = { model.renameCategory(rk, it) }, onClose = { renaming = null },
        )
    }
    // The confirmation puts the subcategory's count from countExact into {0} and the parent title
    // into {1}. Confirming deletes and then clears deleting, while dismissing only clears it.
    deleting?.let { dk ->
        AlertDialog(
            onDismissRequest = { deleting = null },
            title = { Text(Ru.SUBCATEGORY_DELETE_TITLE.replace("{0}", Categories.byKey(dk, kind).title)) },
            text = {
                Text(
                    Ru.SUBCATEGORY_DELETE_TEXT
                        .replace("{0}", model.countExact(dk).toString()).replace("{1}", cat.title)
                )
            },
            confirmButton = {
                TextButton(onClick = { model.deleteSubcategory(dk); deleting = null }) {
                    Text(Ru.DELETE, color = k.expense)
                }
            },
            dismissButton = { TextButton(onClick = { deleting = null }) { Text(Ru.CANCEL) } }
        )
    }
}
