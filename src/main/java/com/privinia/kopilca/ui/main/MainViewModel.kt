/*
 * Holds the main screen's state by turning PrefsStore flows and repository data into eagerly
 * shared StateFlows that the UI reads, and writes user choices back through PrefsStore.
 * Visible-month data comes from combining repo.entries with the private month and the uncounted
 * category set, and the category list also reacts to the category selected in _ui. Several mappers
 * copy values into global objects (LearnedCategories, Categories), so those globals follow the
 * latest stored preferences while this model lives. Two init blocks start long-running work in
 * viewModelScope: one applies recurring rules on every change, and the other restores learned
 * categories once and then recategorizes.
 */
package com.privinia.kopilca.ui.main

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.privinia.kopilca.data.EntriesRepository
import com.privinia.kopilca.data.PrefsStore
import com.privinia.kopilca.data.bank.Suggestion
import com.privinia.kopilca.data.bank.SuggestionStore
import com.privinia.kopilca.data.model.Categories
import com.privinia.kopilca.data.model.Category
import com.privinia.kopilca.data.model.Entry
import com.privinia.kopilca.data.model.LearnedCategories
import com.privinia.kopilca.data.model.Position
import com.privinia.kopilca.data.model.RecurringRule
import com.privinia.kopilca.data.model.SpendGoal
import java.time.YearMonth
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * Every PrefsStore-backed flow falls back to a fixed default when prefs is null, so the model also
 * works without stored settings, and suggestions stay empty without suggestionStore.
 */
class MainViewModel(
    private val repo: EntriesRepository,
    val account: String?,
    private val suggestionStore: SuggestionStore? = null,
    private val prefs: PrefsStore? = null,
) : ViewModel() {
    /** Приховані категорії з PrefsStore (без префів — порожньо). */
    val hidden: StateFlow<Set<String>> =
        (prefs?.hiddenCategories ?: flowOf(emptySet()))
            .stateIn(viewModelScope, SharingStarted.Eagerly, emptySet())

    /** Імпорт-акаунти з PrefsStore у вигляді мапи. */
    private val importAccounts: StateFlow<Map<String, String>> =
        (prefs?.importAccounts ?: flowOf(emptySet()))
            .map { stored -> stored.associate { it.substringBefore('|') to it.substringAfter('|') } }
            .stateIn(viewModelScope, SharingStarted.Eagerly, emptyMap())

    /** Виключені імпорт-акаунти з PrefsStore. */
    private val importExcluded: StateFlow<Set<String>> =
        (prefs?.importExcluded ?: flowOf(emptySet()))
            .stateIn(viewModelScope, SharingStarted.Eagerly, emptySet())

    /** Навчені категорії: ключ нотатки → ім'я категорії. */
    private val learned: StateFlow<Map<String, String>> =
        (prefs?.learnedCategories ?: flowOf(emptySet()))
            .map { stored ->
                LearnedCategories.owner = owner
                // Owner is set before decoding on every emission. Entries that fail to decode are
                // dropped, and if two decode to the same key, toMap keeps the last one.
                stored.mapNotNull { LearnedCategories.decode(it) }.toMap()
            }
            .stateIn(viewModelScope, SharingStarted.Eagerly, emptyMap())

    /** Чи показувати плашку цілей. */
    val goalsShown: StateFlow<Boolean> =
        (prefs?.goalsShown ?: flowOf(true))
            .stateIn(viewModelScope, SharingStarted.Eagerly, true)

    /** Чи увімкнено підкатегорії. */
    val subsOn: StateFlow<Boolean> =
        (prefs?.subcategoriesOn ?: flowOf(false))
            .map { on ->
                Categories.subsOn = on
                // As a side effect, the global Categories.subsOn follows every stored value, and
                // the stateIn seed reads that global so the first value matches what was last set.
                on
            }
            .stateIn(viewModelScope, SharingStarted.Eagerly, Categories.subsOn)

    /** Користувацькі категорії зі стора. */
    private val customCategories: StateFlow<List<Category>> =
        (prefs?.customCategories ?: flowOf(emptySet()))
            .map { stored -> stored.mapNotNull { Category.decode(it) }.also { Categories.custom = it } }
            .stateIn(viewModelScope, SharingStarted.Eagerly, Categories.custom)

    /** Цілі зі стора. */
    private val goals: StateFlow<List<SpendGoal>> =
        (prefs?.spendGoals ?: flowOf(emptySet()))
            .map { stored -> stored.mapNotNull { SpendGoal.decode(it) } }
            .stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    /**
     * Starts at the current month, and view and categoryEntries both recompute whenever it
     * changes.
     */
    private val month = MutableStateFlow(YearMonth.now())
    private val _ui = MutableStateFlow(MainUi())
    val ui: StateFlow<MainUi> = _ui.asStateFlow()

    private val entries = repo.entries
    private val positions = repo.positions

    /** Категорії, виключені з лічильних сум. */
    private val uncounted: StateFlow<Set<String>> =
        (prefs?.uncountedCategories ?: flowOf(emptySet<String>()))
            .map { it.toSet() }
            .stateIn(viewModelScope, SharingStarted.Eagerly, emptySet())

    /** Прапорець disputedAsked з PrefsStore (типово true). */
    private val disputedAsked: StateFlow<Boolean> =
        (prefs?.disputedAsked ?: flowOf(true)).stateIn(viewModelScope, SharingStarted.Eagerly, true)

    /** Модель видимого місяця з урахуванням uncounted. */
    val view: StateFlow<MonthView> = combine(repo.entries, month, uncounted) { all, m, un ->
        MonthModel.build(all, m, un)
    }.stateIn(viewModelScope, SharingStarted.Eagerly, MonthModel.build(emptyList(), YearMonth.now()))

    /** Усі періодичні правила зі стора. */
    private val allRules = (prefs?.recurring ?: flowOf<Set<String>>(emptySet()))
        .map { stored -> stored.mapNotNull { RecurringRule.decode(it) } }
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    /** Періодичні правила поточного власника. */
    private val recurring: StateFlow<List<RecurringRule>> =
        allRules.map { rules -> rules.filter { it.owner == owner } }
            .stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    init {
        // Стежить за періодичними правилами, поки живе ViewModel.
        viewModelScope.launch {
            // Each new rule list is passed to repo.applyRecurring, and collection ends only when
            // viewModelScope is cancelled.
            getRecurring().collect { rules -> repo.applyRecurring(rules) }
        }
    }

    private val categoryEntries: StateFlow<List<Entry>> =
        combine(repo.entries, month, _ui) { all, m, ui ->
            val category = ui.category ?: return@combine emptyList()
            // Keeps only entries in the visible month whose category equals the selected one
            // exactly; with no category selected, the result is empty.
            all.filter { YearMonth.from(it.date) == m && it.category == category }
        }.stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    /**
     * Without a store, a fresh empty flow is used so combine still emits. Items whose category is
     * in hidden are filtered out and come back once that category is unhidden.
     */
    private val suggestions: StateFlow<List<Suggestion>> =
        combine(suggestionStore?.items ?: MutableStateFlow<List<Suggestion>>(emptyList()), hidden) { items, hiddenSet ->
            items.filter { it.category !in hiddenSet }
        }.stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    init {
        if (suggestionStore != null) {
            // Refresh runs on the IO dispatcher, and only when a store was given.
            viewModelScope.launch(Dispatchers.IO) { suggestionStore.refresh() }
        }
        // Відновлює навчені категорії зі стора, потім перекатегоризовує «Інше»
        // і синхронізує, якщо щось змінилось.
        viewModelScope.launch {
            // Takes a single snapshot with first(); with no prefs, the global map is left
            // untouched but recategorization still runs.
            prefs?.learnedCategories?.first()?.let { stored ->
                LearnedCategories.owner = owner
                LearnedCategories.map = stored
                    .mapNotNull { LearnedCategories.decode(it) }
                    .toMap()
            }
            // Sync runs only when recategorizeOther reports at least one changed entry.
            if (repo.recategorizeOther() > 0) syncQuietly()
        }
    }

    private val syncOn: StateFlow<Boolean> = repo.syncOn

    /**
     * Builds on learned.value, so a note whose key already exists gets its category replaced: with
     * learned {k→A}, learning k as B gives {k→B}. A note for which key returns null is ignored.
     */
    private fun learn(note: String, category: String) {
        LearnedCategories.owner = owner
        val key = LearnedCategories.key(note) ?: return
        val updated = learned.value + (key to category)
        // The global map is replaced at once, before the write to prefs in the launched coroutine
        // completes.
        LearnedCategories.map = updated
        viewModelScope.launch {
            // Without prefs nothing is persisted, but the in-memory map still keeps the new pair.
            prefs?.setLearnedCategories(updated.map { LearnedCategories.encode(it.key, it.value) }.toSet())
        }
    }

    /** Зберігає, чи показувати плашку цілей. */
    fun setGoalsShown(on: Boolean): Job = viewModelScope.launch { prefs?.setGoalsShown(on) }
}
