/*
 * Holds the main screen's state in one state flow and drives two ways of editing entries: a
 * single-entry form, and a quick panel whose free text is parsed into draft forms. Every UI change
 * is an atomic update of that flow, while writes to entries and recurring rules run as coroutines
 * in the view model scope. The quick flow runs in order: open, set text, parse into drafts, then
 * edit or remove drafts, and finally save them. Editing a draft copies it into the form along with
 * its index.
 */
package com.privinia.kopilca.ui.main

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.privinia.kopilca.data.EntriesRepository
import com.privinia.kopilca.data.PrefsStore
import com.privinia.kopilca.data.model.Categories
import com.privinia.kopilca.data.model.Entry
import com.privinia.kopilca.data.model.Kind
import com.privinia.kopilca.data.model.Money
import com.privinia.kopilca.data.model.QuickEntryParser
import com.privinia.kopilca.data.model.RecurringRule
import java.time.LocalDate
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class MainViewModel: ViewModel() {
    private val repo: EntriesRepository
    private val prefs: PrefsStore?
    private val _ui: MutableStateFlow<MainUi>
    private val allRules: StateFlow<List<RecurringRule>>

    // Keeps the rules of other owners and replaces this owner's rules with the given ones.
    private suspend fun saveRules(rules: List<RecurringRule>): Unit? =
        prefs?.setRecurring((allRules.value.filter { it.owner != owner } + rules).map { RecurringRule.encode(it) }.toSet())

    /**
     * Rebuilds the entry field by field and changes only repeat and repeatDay, so changedAt keeps
     * its old value.
     */
    private fun updateRepeat(e: Entry, repeat: String, repeatDay: Int): Job {
        return viewModelScope.launch {
            repo.updateEntry(Entry(
                id = e.id, owner = e.owner, position = e.position, kind = e.kind,
                category = e.category, amountMinor = e.amountMinor, date = e.date,
                note = e.note, changedAt = e.changedAt, createdAt = e.createdAt,
                dropped = e.dropped, target = e.target, privateEntry = e.privateEntry,
                repeat = repeat, repeatDay = repeatDay,
                scheduledMinor = e.scheduledMinor, autoStage = e.autoStage,
            ))
        }
    }

    fun deleteRule(id: String): Job {
        return viewModelScope.launch {
            // Only the rule with a matching id is dropped; an unknown id writes back the same
            // list.
            saveRules(recurring.value.filter { it.id != id })
        }
    }

    fun closeForm() {
        _ui.update { it.copy(form = null) }
    }

    fun openQuick() { _ui.update { it.copy(quick = QuickDraft()) } }

    fun closeQuick() { _ui.update { it.copy(quick = null) } }

    fun quickText(text: String) {
        // The text is cut to its first 500 characters; with no quick panel open, quick stays null.
        _ui.update { it.copy(quick = it.quick?.copy(text = text.take(500))) }
    }

    fun parseQuick() {
        _ui.update { ui ->
            val quick = ui.quick ?: return@update ui
            // Read inside the update lambda, so a retried update sees the current positions.
            val positionIds = repo.positions.value.map { it.id }.toSet()
            // Each parsed entry becomes one form: a missing kind gives an expense, a missing
            // amount an empty field, and a missing date today.
            val drafts = QuickEntryParser.parseMany(quick.text).map { entry ->
                val kind = entry.kind ?: Kind.EXPENSE
                // An unknown category falls back to the "other" category of the kind, or its first one.
                val category = entry.category
                    ?.takeIf { c -> Categories.of(kind).any { it.key == Categories.root(c) } }
                    ?: Categories.of(kind).let { list ->
                        (list.firstOrNull { it.key == "other" || it.key == "other_income" } ?: list.first()).key
                    }
                // Position of the most recently changed entry of this kind, if that position still exists.
                val position = repo.entries.value
                    .filter { it.kind == kind.key && it.category != "balance" }
                    .maxByOrNull { it.changedAt }
                    ?.position?.takeIf { it in positionIds } ?: ""
                EntryForm(
                    kind = kind,
                    amount = entry.amountMinor?.let { Money.toInput(it) } ?: "",
                    category = category,
                    date = entry.date ?: LocalDate.now(),
                    note = entry.note,
                    position = position,
                )
            }
            // Setting parsed switches the panel from text to drafts, even when no drafts came out.
            ui.copy(quick = quick.copy(drafts = drafts, parsed = true))
        }
    }

    fun backToQuickText() {
        _ui.update { it.copy(quick = it.quick?.copy(parsed = false)) }
    }

    fun editDraft(index: Int) {
        _ui.update { ui ->
            val draft = ui.quick?.drafts?.getOrNull(index) ?: return@update ui
            // Clears the error and records which draft the form came from; an index out of range
            // changes nothing.
            ui.copy(form = draft.copy(error = "", draftIndex = index))
        }
    }

    fun removeDraft(index: Int) {
        _ui.update { ui ->
            val draft = ui.quick?.let { quick ->
                val left = quick.drafts.filterIndexed { i, _ -> i != index }
                // For example, removing index 0 of two drafts leaves one and keeps parsed true,
                // while removing the last one sends the panel back to text input.
                quick.copy(drafts = left, parsed = left.isNotEmpty())
            }
            ui.copy(quick = draft)
        }
    }

    fun quickManual() {
        _ui.update { it.copy(quick = null) }
        // The quick panel is closed before the blank expense form opens.
        newEntry(Kind.EXPENSE)
    }

    // Saves only the drafts with a valid amount; nothing happens when there are none.
    fun saveDrafts() {
        val quick = _ui.value.quick ?: return
        // Drafts are picked from the state before the panel is closed, so closing does not lose
        // them.
        val drafts = quick.drafts.filter { Money.parse(it.amount) != null }
        if (drafts.isEmpty()) return
        _ui.update { it.copy(quick = null) }
        viewModelScope.launch {
            // Drafts are saved one after another in a single coroutine, in list order.
            for (draft in drafts) saveForm(draft)
        }
    }

    fun applyQuick(text: String) {
        // Fields missing from the text keep the form's values, except note, which is always
        // replaced. With no form open, nothing changes.
        form { f ->
            val entry = QuickEntryParser.parse(text)
            val kind = entry.kind ?: Kind.EXPENSE
            val category = entry.category
                ?.takeIf { c -> Categories.of(kind).any { it.key == Categories.root(c) } }
            f.copy(
                kind = kind,
                amount = entry.amountMinor?.let { Money.toInput(it) } ?: f.amount,
                // Keep the current category only while the kind stays the same.
                category = category ?: if (kind != f.kind) "" else f.category,
                date = entry.date ?: f.date,
                note = entry.note,
            )
        }
    }

    fun form(change: (EntryForm) -> EntryForm) {
        // Any change made through here clears the error; when no form is open, change is never
        // called.
        _ui.update { ui -> ui.copy(form = ui.form?.let { change(it).copy(error = "") }) }
    }
}
