/*
 * Keeps unsent matched to the view model's count of pending changes around a sync before logout.
 */
package com.privinia.kopilca.ui.main

import androidx.compose.runtime.MutableState

/** Считает неотправленные изменения и, если они есть, пробует выгрузить их перед выходом. */
internal class UnsentSyncAction(
    private val vm: MainViewModel,
    private val unsent: MutableState<Int>,
) {
    suspend operator fun invoke() {
        // The count is stored first, so it is set even when nothing is pending.
        unsent.value = vm.unsyncedCount()
        if (unsent.value <= 0) return
        // The count is read again only when syncBeforeLogout returns true. For example, 3 pending
        // becomes whatever is left, and on false the 3 stays.
        if (vm.syncBeforeLogout() && unsent.value >= 0) unsent.value = vm.unsyncedCount()
    }
}
