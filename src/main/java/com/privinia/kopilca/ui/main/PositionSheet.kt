/*
 * Edits a money position in a modal bottom sheet and reports the result through callbacks, with
 * parseSigned turning the typed balance into signed minor units. The sheet seeds its fields from
 * editing and balanceMinor, checks them on Save, then calls onSave followed by onClose. Delete is
 * offered only for an existing position and goes through a confirmation dialog that calls onDelete
 * and then onClose.
 */
package com.privinia.kopilca.ui.main

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.privinia.kopilca.data.model.Accounts
import com.privinia.kopilca.data.model.Money
import com.privinia.kopilca.data.model.Position
import com.privinia.kopilca.ui.Ru
import com.privinia.kopilca.ui.theme.KopilkaTheme
import com.privinia.kopilca.ui.theme.SoftChip
import com.privinia.kopilca.ui.theme.SoftField

/**
 * Removes spaces and maps the Unicode minus sign to a hyphen, so "−1 250,50" becomes "-1250,50"
 * with neg true and body "1250,50". Blank text or a lone minus gives 0 rather than null, so an
 * empty balance saves as zero. Null means invalid input.
 */
private fun parseSigned(text: String): Long? {
    val s = text.replace(" ", "").replace('\u2212', '-')
    if (s.isEmpty() || s == "-") return 0L
    val neg = s.startsWith("-")
    val body = s.removePrefix("-")
    if (body.isEmpty()) return 0L
    // A minus anywhere after the first character is rejected, so "5-3" and "--1" both return null.
    if (body.contains('-')) return null
    // Only zeros and separators mean a zero balance without parsing.
    val abs = if (body.all { it == '0' || it == ',' || it == '.' }) 0L else Money.parse(body) ?: return null
    // Negating a zero keeps "-0" equal to 0.
    return if (neg) -abs else abs
}

/**
 * Bottom-sheet editor for a money position. A new position reports the
 * entered balance; an edited one reports a balance only when it was
 * changed, and offers delete.
 */
@Composable
fun PositionSheet(
    editing: Position?,
    balanceMinor: Long,
    onSave: (position: Position, adjustToMinor: Long?) -> Unit,
    onDelete: (positionId: String) -> Unit,
    onClose: () -> Unit,
) {
    val k = KopilkaTheme.colors
    // Name, type and balance survive configuration changes through rememberSaveable, while the
    // error flags and the dialog flag use plain remember and reset.
    var name by rememberSaveable { mutableStateOf(editing?.name ?: "") }
    // A new position starts with the "bank" type key.
    var type by rememberSaveable { mutableStateOf(editing?.type ?: "bank") }
    // The sign is placed outside Money.toInput, so -150000 is shown as "-" followed by
    // toInput(150000). This string is also what Save compares against to tell whether the balance
    // was edited.
    val initialBalance =
        if (editing == null) "" else (if (balanceMinor < 0) "-" + Money.toInput(-balanceMinor) else Money.toInput(balanceMinor))
    var balance by rememberSaveable { mutableStateOf(initialBalance) }
    var balanceErr by remember { mutableStateOf("") }
    var nameErr by remember { mutableStateOf(false) }
    var deleteOpen by remember { mutableStateOf(false) }
    // Skipping the partial state opens the sheet fully expanded.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)

    ModalBottomSheet(
        onDismissRequest = onClose, modifier = sheetTopGap, sheetState = sheetState, containerColor = k.bg,
    ) {
        // Content scrolls above a persistent footer. imePadding lets
        // the content shrink above the keyboard so the fields stay in
        // view while typing.
        Column(Modifier.fillMaxWidth().imePadding().navigationBarsPadding()) {
            // With weight(1f, fill = false), the form takes only the height it needs but can
            // shrink and scroll, which keeps the Save footer on screen.
            Column(
                Modifier.weight(1f, fill = false).fillMaxWidth().verticalScroll(rememberScrollState()).padding(horizontal = 20.dp, vertical = 8.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp),
            ) {
                Text(
                    if (editing == null) Ru.POSITION_NEW else Ru.POSITION_EDIT,
                    style = MaterialTheme.typography.titleLarge,
                )
                SoftField(
                    value = name, onValueChange = { name = it.take(40); nameErr = false },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text(Ru.POSITION_NAME) },
                    placeholder = { Text(Ru.POSITION_NAME_HINT) },
                    supportingText = if (nameErr) ({ Text(Ru.POSITION_NAME_EMPTY) }) else null,
                    isError = nameErr,
                    keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Sentences),
                    singleLine = true,
                )

                Text(Ru.POSITION_TYPE, color = k.muted)
                FlowRow(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // Each chip stores its account key into type, and the chip whose key matches
                    // type is shown as selected.
                    Accounts.ALL.forEach { acc ->
                        SoftChip(
                            selected = type == acc.key,
                            onClick = { type = acc.key },
                            label = { Text(acc.title, Modifier.padding(vertical = 8.dp)) },
                        )
                    }
                }
                SoftField(
                    value = balance,
                    onValueChange = {
                        balance = it.filter { ch -> ch.isDigit() || ch == ',' || ch == '.' || ch == '-' || ch == ' ' }.take(17)
                        balanceErr = ""
                    },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text(Ru.POSITION_BALANCE) },
                    trailingIcon = { Text("₽") },
                    supportingText = { Text(balanceErr.ifEmpty { Ru.POSITION_BALANCE_HINT }) },
                    isError = balanceErr.isNotEmpty(),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                    singleLine = true,
                )
            }
            Column(Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 8.dp)) {
                Button(
                    onClick = {
                        val cleanName = name.trim()
                        val amount = parseSigned(balance)
                        when {
                            // The name is checked first, so if both fields are invalid, only the
                            // name error appears.
                            cleanName.isEmpty() -> nameErr = true
                            amount == null -> balanceErr = Ru.BAD_BALANCE
                            else -> {
                                // An existing position keeps its other fields, including its id,
                                // and only name and type change. A new one is built from the name
                                // and then given the selected type.
                                val saved = (editing ?: Position(name = cleanName)).copy(name = cleanName, type = type)
                                // A new position always reports its amount. An edited one reports
                                // it only if the text differs from initialBalance. Because the
                                // comparison is on text, retyping the same value in another format
                                // still counts as a change.
                                onSave(saved, if (editing == null || balance != initialBalance) amount else null)
                                onClose()
                            }
                        }
                    },
                    modifier = Modifier.fillMaxWidth().height(52.dp),
                ) { Text(Ru.SAVE) }
                // Delete is shown only when editing an existing position.
                if (editing != null) TextButton(
                    onClick = { deleteOpen = true },
                    modifier = Modifier.fillMaxWidth(),
                ) { Text(Ru.POSITION_DELETE, color = k.expense) }
            }
        }
    }

    // Checking editing for null here also lets the lambdas below read editing.id and editing.name.
    if (deleteOpen && editing != null) {
        // Confirm hides the dialog, deletes by id and then closes the sheet. Dismiss or Cancel
        // only hides the dialog.
        AlertDialog(
            onDismissRequest = { deleteOpen = false },
            confirmButton = {
                TextButton(onClick = { deleteOpen = false; onDelete(editing.id); onClose() }) {
                    Text(Ru.DELETE, color = k.expense)
                }
            },
            dismissButton = { TextButton(onClick = { deleteOpen = false }) { Text(Ru.CANCEL) } },
            title = { Text(Ru.POSITION_DELETE_TITLE.replace("{0}", editing.name)) },
            text = { Text(Ru.POSITION_DELETE_TEXT) },
        )
    }
}
