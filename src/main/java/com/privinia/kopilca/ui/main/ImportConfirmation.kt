/*
 * Applies a confirmed import preview: saves exclusions and the source's position choice in prefs,
 * imports entries, assigns the position, may move the shown month, then posts a summary message
 * and syncs.
 */
package com.privinia.kopilca.ui.main

import com.privinia.kopilca.ui.Ru
import java.time.YearMonth
import kotlinx.coroutines.flow.update

/** Подтверждение импорта с выбранным счётом. */
internal class ImportConfirmation(val pending: ImportPreview, val model: MainViewModel) {
    suspend operator fun invoke() {
        // Сохранённые исключения остаются, КРОМЕ категорий этого импорта — для них
        // берутся исключения из предпросмотра.
        val importCategories = pending.all.map { it.category }.toSet()
        // Example: saved {A,B}, import categories {B,C}, preview excludes {C}, so {A,B} minus
        // {B,C} is {A}, plus {C} gives {A,C}.
        model.prefs?.setImportExcluded(model.importExcluded.value - importCategories + pending.excluded)
        // Запоминаем выбор позиции для этого счёта в виде строк «ключ|позиция».
        if (pending.sourceKey.isNotEmpty()) {
            // An empty position removes the source's saved mapping instead of storing it.
            model.prefs?.setImportAccounts(
                (if (pending.position.isEmpty()) model.importAccounts.value - pending.sourceKey
                else model.importAccounts.value + (pending.sourceKey to pending.position))
                    .map { "${it.key}|${it.value}" }.toSet(),
            )
        }
        val result = model.repo.import_(pending.entries)
        // Falls back to "bank" when the position id is not found.
        val type = model.repo.positions.value.firstOrNull { it.id == pending.position }?.type ?: "bank"
        val moved = if (pending.position.isEmpty()) 0
        else model.repo.setPosition(pending.positionable, pending.position, type)
        // Если что-то добавлено и ни одна операция импорта не попала в текущий месяц,
        // экран переходит на месяц самой поздней из них.
        val current = model.month.value
        // The month stays unchanged when nothing was added.
        if (result.added > 0 && pending.entries.none { YearMonth.from(it.localDate) == current }) {
            pending.entries.maxOfOrNull { it.localDate }?.let { model.month.value = YearMonth.from(it) }
        }
        // Placeholders {0} and {1} take the added and fixed counts.
        val text = if (result.fixed > 0) Ru.IMPORT_DONE_FIXED.replace("{0}", result.added.toString())
            .replace("{1}", result.fixed.toString())
        else Ru.IMPORT_DONE.replace("{0}", result.added.toString())
        // The placed suffix is appended only when some entries were moved.
        model._ui.update { it.copy(notice = text + if (moved > 0) Ru.IMPORT_DONE_PLACED.replace("{0}", moved.toString()) else "") }
        model.syncQuietly()
    }
}
