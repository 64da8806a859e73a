/*
 * Turns each emitted rule list into the entries due by today, stores only those not already
 * present, and syncs only when at least one was added.
 */
package com.privinia.kopilca.ui.main

import com.privinia.kopilca.data.model.RecurringRule
import java.time.LocalDate
import kotlinx.coroutines.flow.FlowCollector

/** Коллектор потока правил: на каждое обновление разворачивает правила и досоздаёт записи. */
internal class DueEntriesCollector(private val model: MainViewModel) :
    FlowCollector<List<RecurringRule>> {
    override suspend fun emit(value: List<RecurringRule>) {
        val today = LocalDate.now()
        val due = value.flatMap { rule -> rule.due(today).map { rule.entry(it.first, it.second) } }
        if (due.isEmpty()) return
        val added = model.repo.addIfAbsent(due)
        // No sync when nothing new was stored.
        if (added > 0) model.syncQuietly()
    }
}
