/*
 * Holds the main screen's state and turns pending bank suggestions into ledger entries. It also
 * creates categories and opens statement imports. Every suggestion path goes through entryOf, so
 * accepting, bulk import, duplicate checks and the prefilled form all build the same entry. Screen
 * changes go through _ui.update. Each accept path saves through repo, marks the suggestion done on
 * the IO dispatcher, then calls syncQuietly. The lateinit fields must be assigned before any
 * method runs, or the first access throws.
 */
package com.privinia.kopilca.ui.main

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.privinia.kopilca.data.EntriesRepository
import com.privinia.kopilca.data.PrefsStore
import com.privinia.kopilca.data.bank.BankCategories
import com.privinia.kopilca.data.bank.Duplicates
import com.privinia.kopilca.data.bank.Suggestion
import com.privinia.kopilca.data.bank.SuggestionStore
import com.privinia.kopilca.data.model.Categories
import com.privinia.kopilca.data.model.Category
import com.privinia.kopilca.data.model.Entry
import com.privinia.kopilca.data.model.Kind
import com.privinia.kopilca.data.model.Money
import com.privinia.kopilca.ui.Ru
import kotlin.math.abs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

class MainViewModel : ViewModel() {
    private lateinit var repo: EntriesRepository
    /**
     * When this or prefs is null, the calls made through it are skipped.
     */
    private var suggestionStore: SuggestionStore? = null
    private var prefs: PrefsStore? = null
    private lateinit var ui: StateFlow<MainUi>
    private lateinit var hidden: StateFlow<Set<String>>
    /**
     * Mutable backing state that the methods change with update, which retries atomically, so
     * concurrent coroutines do not overwrite each other's changes.
     */
    private lateinit var _ui: MutableStateFlow<MainUi>
    lateinit var suggestions: StateFlow<List<Suggestion>>
        private set

    /**
     * Creates a custom category, or returns the existing one with the same title.
     *
     * An existing title is returned as-is rather than duplicated.
     */
    fun createCategory(
        title: String,
        kind: Kind,
        parent: String,
        icon: String,
    ): Category? {
        val clean = Categories.cleanTitle(title)
        // A title that is blank after cleaning creates nothing.
        if (clean.isEmpty()) return null

        // Lookup is limited to the parent's subcategories when a parent is given, otherwise to the
        // top-level categories of the kind, and ignores case, so "Food" matches "food".
        val existing =
            (if (parent.isNotEmpty()) {
                Categories.subsOf(parent)
            } else {
                Categories.of(kind)
            }).firstOrNull { it.title.equals(clean, ignoreCase = true) }
        if (existing != null) {
            // A hidden category with this title is restored instead of duplicated.
            if (existing.key in hidden.value) restoreCategory(existing.key)
            return existing
        }

        val category = Categories.newCustom(clean, kind, parent = parent, icon = icon)
        // The in-memory list is replaced at once while saving runs in the background, so the
        // returned category can be used immediately.
        Categories.custom = Categories.custom + category
        viewModelScope.launch { prefs?.addCustomCategory(Categories.encode(category)) }
        return category
    }

    /**
     * Maps a pending suggestion to the [Entry] it would become, WITHOUT saving it.
     *
     * Shared by [acceptSuggestion], [acceptAllSuggestions] and [isDuplicate] so they
     * all build the same entry. The position is taken from the latest entry of the
     * same kind, and kept only while that position still exists.
     */
    private fun entryOf(s: Suggestion): Entry {
        // Sign picks the kind and the amount is stored unsigned: -1500 becomes an EXPENSE of 1500,
        // while zero counts as expense.
        val kind = if (s.amountMinor > 0) Kind.INCOME else Kind.EXPENSE
        val positionsById = repo.positions.value.associateBy { it.id }
        // Balance entries are ignored, so the position comes from the most recently changed real
        // income or expense.
        val latest = repo.entries.value
            .filter { it.kind == kind.key && it.category != "balance" }
            .maxByOrNull { it.changedAt }
        // Empty when there is no such entry or its position is gone, and then the account falls
        // back to "bank".
        val resolved = latest
            ?.position
            ?.takeIf { it in positionsById }
            .orEmpty()
        return Entry(
            id = s.id,
            kind = kind.key,
            amountMinor = abs(s.amountMinor),
            currency = s.currency,
            category = BankCategories.of(s.toBankOp()),
            account = positionsById[resolved]?.type ?: "bank",
            position = resolved,
            note = s.merchant,
            occurredOn = s.date,
        )
    }

    /**
     * Accepts a pending bank suggestion into the ledger.
     */
    fun acceptSuggestion(s: Suggestion): Job = viewModelScope.launch {
        repo.save(entryOf(s))
        // Runs only after save returns, so a save that throws leaves the suggestion pending.
        withContext(Dispatchers.IO) { suggestionStore?.done(s.id) }
        syncQuietly()
    }

    fun isDuplicate(s: Suggestion): Boolean {
        val candidate = entryOf(s)
        // The entry's own id is excluded, because an accepted suggestion keeps the suggestion's id
        // and must not count as its own duplicate.
        return repo.entries.value.any { it.id != candidate.id && Duplicates.same(it, candidate) }
    }

    /**
     * Imports every pending suggestion that is not a duplicate.
     *
     * Duplicates are left pending, and the status line reports how many went in.
     */
    fun acceptAllSuggestions(): Job = viewModelScope.launch {
        // Each suggestion is checked against the ledger as it stands before this import.
        val clean = suggestions.value.filterNot(::isDuplicate)
        repo.import_(clean.map(::entryOf))
        withContext(Dispatchers.IO) { suggestionStore?.doneAll(clean.map { it.id }) }
        _ui.update {
            it.copy(
                status = Ru.IMPORT_DONE.replace("{0}", clean.size.toString()),
            )
        }
        syncQuietly()
    }

    /**
     * Marks the suggestion done without saving any entry.
     */
    fun dismissSuggestion(s: Suggestion): Job = viewModelScope.launch(Dispatchers.IO) {
        suggestionStore?.done(s.id)
    }

    /**
     * Opens the entry form prefilled from a suggestion.
     */
    fun editSuggestion(s: Suggestion) {
        val e = entryOf(s)
        _ui.update {
            it.copy(
                form = EntryForm(
                    Kind.of(e.kind),
                    Money.toInput(e.amountMinor),
                    e.category,
                    e.localDate,
                    e.note,
                    e.account,
                    e.position,
                    null,
                    fromSuggestion = s.id,
                ),
            )
        }
    }

    /**
     * Starts a statement import.
     *
     * The file is read on the IO dispatcher and parsed on the default one, so the
     * loading preview stays responsive. The result is shown only while that loading
     * preview is still up.
     */
    fun openStatement(read: () -> ByteArray?): Job = viewModelScope.launch {
        // The loading marker is set first so the final update can tell whether the preview was
        // dismissed meanwhile.
        _ui.update { it.copy(import = ImportPreview(loading = true)) }
        val bytes = withContext(Dispatchers.IO) { read() }
        val opened = withContext(Dispatchers.Default) {
            // If read returns null, opened is null and the preview is cleared.
            bytes?.let { buildImportPreview(it) }
        }
        _ui.update { s ->
            when {
                // Dismissed while the file was still parsing: keep it dismissed.
                s.import?.loading != true -> s
                else -> s.copy(import = opened)
            }
        }
    }
}
