/*
 * Binds one entry to MainViewModel.edit, giving a no-argument callback that passes that entry when
 * called.
 */
package com.privinia.kopilca.ui.main

import com.privinia.kopilca.data.model.Entry

internal class EditEntryAction(
    private val model: MainViewModel,
    private val entry: Entry,
) : () -> Unit {
    override fun invoke() {
        model.edit(entry)
    }
}
