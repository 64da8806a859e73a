/*
 * Wraps MainViewModel.saveForm as a no-argument callback for the entry sheet.
 */
package com.privinia.kopilca.ui.main

internal class EntrySheetSaveForm(private val viewModel: MainViewModel) : () -> Unit {
    override fun invoke() = viewModel.saveForm()
}
