/*
 * Wraps MainViewModel.deleteEditing as a no-argument callback for the entry sheet.
 */
package com.privinia.kopilca.ui.main

internal class EntrySheetDeleteEditing(private val viewModel: MainViewModel) : () -> Unit {
    override fun invoke() = viewModel.deleteEditing()
}
