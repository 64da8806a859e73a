package com.privinia.kopilca.ui.main

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.privinia.kopilca.data.EntriesRepository
import com.privinia.kopilca.data.bank.SuggestionStore
import com.privinia.kopilca.data.model.Categories
import com.privinia.kopilca.data.model.Entry
import com.privinia.kopilca.data.model.LearnedCategories
import com.privinia.kopilca.data.model.Money
import com.privinia.kopilca.ui.Ru
import java.time.YearMonth
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

/**
 * Holds the main screen state in _ui and turns form, delete and undo actions into repository
 * writes, each followed by syncQuietly inside one coroutine.
 */
class MainViewModel(
    private val repo: EntriesRepository,
    private val suggestionStore: SuggestionStore?,
) : ViewModel() {

    /**
     * Month currently shown; saveForm moves it to the saved entry's month so the new entry is
     * visible.
     */
    private val month = MutableStateFlow(YearMonth.now())
    private val _ui = MutableStateFlow(MainUi())

    val ui: StateFlow<MainUi>

    val categoryEntries: StateFlow<List<Entry>>

    fun saveForm() {
        val f = _ui.value.form ?: return
        // A null from Money.parse keeps the form open and shows the amount error on it.
        val cents = Money.parse(f.amount)
        if (cents == null) {
            _ui.update { it.copy(form = f.copy(error = Ru.BAD_AMOUNT)) }
            return
        }
        // A draft index of 0 or more means the form came from quick input: the draft is replaced
        // with a reformatted amount and draft set back to -1, and nothing is written to the
        // repository here.
        if (f.draft >= 0) {
            // Форма из быстрого ввода возвращается в свой черновик с нормализованной суммой.
            _ui.update { s ->
                s.copy(
                    form = null,
                    quick = s.quick?.let { q ->
                        q.copy(
                            drafts = q.drafts.mapIndexed { i, d ->
                                if (i == f.draft) f.copy(amount = Money.toInput(cents), draft = -1) else d
                            },
                        )
                    },
                )
            }
            return
        }
        // An empty category falls back to the first category of the form's kind.
        val category = f.category.ifEmpty { Categories.of(f.kind).first().key }
        // Editing keeps the existing entry as the base, so its id and unset fields carry over; a
        // new entry takes the suggestion id when there is one, else a random UUID.
        val base = f.editing ?: Entry(
            id = f.suggestion.ifEmpty { UUID.randomUUID().toString() },
            amount = cents,
            currency = Money.currency,
            category = category,
        )
        // Marks the suggestion done off the main thread; does nothing when the store is null.
        if (f.suggestion.isNotEmpty()) {
            viewModelScope.launch(Dispatchers.IO) { suggestionStore?.done(f.suggestion) }
        }
        // A position found in repo.positions supplies its type as the account; otherwise the
        // form's account is used.
        val account = repo.positions.value.firstOrNull { it.id == f.position }?.type ?: f.account
        // The note is trimmed, whitespace runs become one space, and it is cut to 200 chars, so "
        // tea   shop " becomes "tea shop".
        val entry = base.copy(
            kind = f.kind.key,
            amount = cents,
            category = category,
            account = account,
            position = f.position,
            note = Regex("\\s+").replace(f.note.trim(), " ").take(200),
            date = f.date.toString(),
        )
        _ui.update { it.copy(form = null) }
        val old = f.editing
        // Learning only happens when an existing entry with a note moves to another category of
        // the same kind.
        if (entry.note.isNotBlank() && old != null && old.category != entry.category && old.kind == entry.kind) {
            learn(entry.note, entry.category)
            // Предложить перенести записи того же продавца из старой категории в новую.
            val merchant = LearnedCategories.merchant(entry.note)
            // Merchants shorter than 3 chars never trigger a move offer.
            val ids = if (merchant.length < 3) {
                emptySet()
            } else {
                // Candidates are live entries other than this one, of the same kind, still in the
                // old category, with the same merchant.
                repo.entries.value.filter {
                    !it.deleted && it.id != entry.id && it.kind == entry.kind &&
                        it.category == old.category && LearnedCategories.merchant(it.note) == merchant
                }.map { it.id }.toSet()
            }
            if (ids.isNotEmpty()) {
                _ui.update {
                    it.copy(similar = SimilarMove(ids, entry.note, old.category, entry.category, f.kind))
                }
            }
        }
        if (YearMonth.from(f.date) != month.value) {
            month.value = YearMonth.from(f.date)
        }
        // Save, repeat update and sync run in this order; editing calls updateRepeat even with an
        // empty repeat value.
        viewModelScope.launch {
            repo.save(entry)
            if (f.repeat.isNotEmpty() || f.editing != null) {
                updateRepeat(entry, f.repeat, f.repeatDay)
            }
            syncQuietly()
        }
    }

    fun deleteEntry(e: Entry) {
        // The deleted entry is kept in undo so undoDelete can save it back.
        _ui.update { it.copy(snack = Ru.DELETED, undo = e) }
        viewModelScope.launch {
            repo.delete(e.id)
            syncQuietly()
        }
    }

    fun deleteEditing() {
        val e = _ui.value.form?.editing ?: return
        _ui.update { it.copy(form = null, snack = Ru.DELETED, undo = e) }
        viewModelScope.launch {
            repo.delete(e.id)
            syncQuietly()
        }
    }

    fun undoDelete() {
        val e = _ui.value.undo ?: return
        // Clearing undo first means a second call returns early.
        _ui.update { it.copy(snack = "", undo = null) }
        viewModelScope.launch {
            repo.save(e)
            syncQuietly()
        }
    }

    fun snackShown() {
        // Dismissing the snack also drops undo, so the entry can no longer be restored.
        _ui.update { it.copy(snack = "", undo = null) }
    }

    fun openCategory(key: String, income: Boolean) {
        _ui.update { it.copy(category = OpenCategory(key, income)) }
    }

    fun closeCategory() {
        _ui.update { it.copy(category = null) }
    }
}
