/*
 * Copies each emitted Boolean into Categories.subsOn and then re-emits it unchanged, so the shared
 * flag is set before downstream reacts.
 */
package com.privinia.kopilca.ui.main

import com.privinia.kopilca.data.model.Categories
import kotlinx.coroutines.flow.FlowCollector

class SubsOnCollector(private val collector: FlowCollector<Boolean>) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        return value.let {
            Categories.subsOn = it
            collector.emit(it)
        }
    }
}
