/*
 * Packages the arguments of createNewCategory into a no-argument callback, so that function runs
 * with the name and error state holders when invoked. createNewCategory treats an empty answer
 * from onCreate as success and any other text as the error to show.
 */
package com.privinia.kopilca.ui.main

import androidx.compose.runtime.MutableState

internal class CreateCategoryAction(
    private val onCreate: (String) -> String,
    private val onClose: () -> Unit,
    private val name: MutableState<String>,
    private val error: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        createNewCategory(onCreate, onClose, name, error)
    }
}

internal fun createNewCategory(
    onCreate: (String) -> String,
    onClose: () -> Unit,
    name: MutableState<String>,
    error: MutableState<String>,
) {
    val result = onCreate(name.value)
    if (result.isNotEmpty()) { error.value = result; return }
    name.value = ""
    onClose()
}
