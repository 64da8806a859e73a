/*
 * Saves each ready draft as a new entry with a random id and a note trimmed to 200 characters,
 * then shows the latest draft's month, posts a count message and syncs.
 */
package com.privinia.kopilca.ui.main

import com.privinia.kopilca.data.model.Entry
import com.privinia.kopilca.data.model.Money
import com.privinia.kopilca.ui.Ru

import java.time.YearMonth
import java.util.UUID

import kotlinx.coroutines.flow.update

internal suspend fun MainViewModel.saveDrafts(ready: List<EntryForm>) {
        // Every amount must parse: the non-null assertion throws otherwise, leaving earlier drafts
        // saved.
        ready.forEach { f ->
            val amount = Money.parse(f.amount)!!
            // Account comes from the matching position's type, else the form's own account.
            val ownAccount = repo.positions.value.firstOrNull { it.id == f.position }?.type ?: f.account
            repo.save(
                Entry(
                    id = UUID.randomUUID().toString(),
                    kind = f.kind.key,
                    amountMinor = amount,
                    currency = Money.currency,
                    category = f.category,
                    account = ownAccount,
                    position = f.position,
                    note = f.note.trim().take(200),
                    date = f.date.toString(),
                ),
            )
        }
        // Switch to the month of the latest saved date.
        ready.maxByOrNull { it.date }?.date?.let { if (YearMonth.from(it) != month.value) month.value = YearMonth.from(it) }
        _ui.update { it.copy(notice = Ru.QUICK_ADDED.replace("{0}", ready.size.toString())) }
        syncQuietly()
    }
