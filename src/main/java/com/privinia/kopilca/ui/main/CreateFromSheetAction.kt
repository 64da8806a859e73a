/*
 * Forwards the view model and the sheet's state to createFromCategorySheet when invoked. The
 * chosen set is fixed when the action is built. The name, error, selected and creating values are
 * read from their state holders at call time. createFromCategorySheet creates the category, moves
 * the chosen entries into it and resets the sheet, or shows the error and keeps the sheet as it is.
 */
package com.privinia.kopilca.ui.main

import androidx.compose.runtime.MutableState

internal class CreateFromSheetAction(
    private val model: MainViewModel,
    private val chosen: Set<String>,
    private val name: MutableState<String>,
    private val error: MutableState<String>,
    private val selected: MutableState<Set<String>>,
    private val creating: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        createFromCategorySheet(model, chosen, name, error, selected, creating)
    }
}

internal fun createFromCategorySheet(
    model: MainViewModel,
    chosen: Set<String>,
    name: MutableState<String>,
    error: MutableState<String>,
    selected: MutableState<Set<String>>,
    creating: MutableState<Boolean>,
) {
    val result = model.createCategoryAndMove(name.value, chosen)
    if (result.isNotEmpty()) { error.value = result; return }
    name.value = ""
    selected.value = emptySet()
    creating.value = false
}
