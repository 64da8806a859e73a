/*
 * Holds the main screen's state by turning PrefsStore flows and repository data into eagerly
 * shared StateFlows that the UI reads, and writes user choices back through PrefsStore.
 * Visible-month data comes from combining repo.entries with the private month and the uncounted
 * category set, and the category list also reacts to the category selected in _ui. Several mappers
 * copy values into global objects (LearnedCategories, Categories, MonthModel.uncounted), so those
 * globals follow the latest stored preferences while this model lives. Two init blocks start
 * long-running work in viewModelScope: one applies recurring rules at start and on every change,
 * and the other loads suggestions, restores learned categories once and then recategorizes.
 * Helpers in their own files (ImportConfirmation, SaveDrafts, UpdateRepeatRules,
 * BuildImportPreview, the Collector and Flow classes) reach the internal members below.
 */
package com.privinia.kopilca.ui.main

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.privinia.kopilca.data.EntriesRepository
import com.privinia.kopilca.data.PrefsStore
import com.privinia.kopilca.data.bank.BankCategories
import com.privinia.kopilca.data.bank.Duplicates
import com.privinia.kopilca.data.bank.Importer
import com.privinia.kopilca.data.bank.Suggestion
import com.privinia.kopilca.data.bank.SuggestionStore
import com.privinia.kopilca.data.model.Accounts
import com.privinia.kopilca.data.model.Categories
import com.privinia.kopilca.data.model.Category
import com.privinia.kopilca.data.model.Entry
import com.privinia.kopilca.data.model.GoalProgress
import com.privinia.kopilca.data.model.Kind
import com.privinia.kopilca.data.model.LearnedCategories
import com.privinia.kopilca.data.model.Money
import com.privinia.kopilca.data.model.Position
import com.privinia.kopilca.data.model.QuickEntryParser
import com.privinia.kopilca.data.model.RecurringRule
import com.privinia.kopilca.data.model.SpendGoal
import com.privinia.kopilca.ui.Ru
import java.time.LocalDate
import java.time.YearMonth
import java.util.UUID
import kotlin.math.abs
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
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Every PrefsStore-backed flow falls back to a fixed default when prefs is null, so the model also
 * works without stored settings, and suggestions stay empty without suggestionStore. The account
 * comes from the caller (MainActivity, QuickActivity); a null account is the guest, for whom
 * syncNow and syncQuietly do nothing.
 */
class MainViewModel(
    internal val repo: EntriesRepository,
    val account: String?,
    internal val suggestionStore: SuggestionStore? = null,
    internal val prefs: PrefsStore? = null,
) : ViewModel() {

    /** Владелец правил повтора и выученных категорий: у гостя — пустая строка. */
    internal val owner get() = account ?: ""

    /** Приховані категорії з PrefsStore (без префів — порожньо). */
    val hidden: StateFlow<Set<String>> =
        (prefs?.hiddenCategories ?: flowOf(emptySet()))
            .stateIn(viewModelScope, SharingStarted.Eagerly, emptySet())

    /** Імпорт-акаунти з PrefsStore у вигляді мапи. */
    internal val importAccounts: StateFlow<Map<String, String>> =
        (prefs?.importAccounts ?: flowOf(emptySet()))
            .map { stored -> stored.associate { it.substringBefore('|') to it.substringAfter('|') } }
            .stateIn(viewModelScope, SharingStarted.Eagerly, emptyMap())

    /**
     * Виключені імпорт-акаунти з PrefsStore. buildPreview reads these and hidden through .value.
     */
    internal val importExcluded: StateFlow<Set<String>> =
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

    /** Користувацькі категорії зі стора, sorted by title; CustomCategoriesFlow also sets Categories.custom. */
    val customCategories: StateFlow<List<Category>> =
        CustomCategoriesFlow(prefs?.customCategories ?: flowOf(emptySet()))
            .stateIn(viewModelScope, SharingStarted.Eagerly, Categories.custom)

    /** Цілі зі стора: the "all" goal first, then by key. */
    val goals: StateFlow<List<SpendGoal>> =
        SpendGoalsFlow(prefs?.spendGoals ?: flowOf(emptySet()))
            .stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    /**
     * Starts at the current month, and view and categoryEntries both recompute whenever it
     * changes. Month currently shown; saveForm moves it to the saved entry's month so the new entry
     * is visible.
     */
    internal val month = MutableStateFlow(YearMonth.now())
    /**
     * Mutable backing state that the methods change with update, which retries atomically, so
     * concurrent coroutines do not overwrite each other's changes.
     */
    internal val _ui = MutableStateFlow(MainUi())
    val ui: StateFlow<MainUi> = _ui.asStateFlow()

    val entries: StateFlow<List<Entry>> = repo.entries
    val positions: StateFlow<List<Position>> = repo.positions

    /**
     * Категорії, виключені з лічильних сум. UncountedFlow stores each set in MonthModel.uncounted
     * before view receives it. With no PrefsStore this set is always empty. Eager sharing keeps
     * value current, so setCounted can read it without collecting.
     */
    val uncounted: StateFlow<Set<String>> =
        UncountedFlow(prefs?.uncountedCategories ?: flowOf(emptySet()))
            .stateIn(viewModelScope, SharingStarted.Eagerly, emptySet())

    /** Прапорець disputedAsked з PrefsStore (типово true). */
    val disputedAsked: StateFlow<Boolean> =
        (prefs?.disputedAsked ?: flowOf(true)).stateIn(viewModelScope, SharingStarted.Eagerly, true)

    /**
     * Модель видимого місяця з урахуванням uncounted (MonthModel.build reads MonthModel.uncounted).
     * The initial value is computed from the current entries and month, so view.value is usable
     * before combine first emits.
     */
    val view: StateFlow<MonthView> = combine(repo.entries, month, uncounted, ::buildMonthView)
        .stateIn(viewModelScope, SharingStarted.Eagerly, MonthModel.build(repo.entries.value, month.value))

    /**
     * Прогресс лимитов за текущий месяц: учитываемые расходы в валюте бюджета; ключ цели —
     * корневая категория вместе с подкатегориями, «all» — все расходы. Recomputed when the custom
     * categories load too, since Categories.root reads them.
     */
    val goalProgress: StateFlow<List<GoalProgress>> = combine(repo.entries, goals, uncounted, customCategories) { all, list, _, _ ->
        val now = YearMonth.now()
        val spent = all.filter {
            !it.isIncome && it.category != Categories.BALANCE && it.currency == Money.currency &&
                MonthModel.counted(it) && YearMonth.from(it.localDate) == now
        }
        list.map { g ->
            GoalProgress(g, spent.filter {
                g.key == SpendGoal.ALL || it.category == g.key || Categories.root(it.category) == g.key
            }.sumOf { it.amountMinor })
        }
    }.stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    /** Усі періодичні правила зі стора. */
    private val allRules = (prefs?.recurring ?: flowOf<Set<String>>(emptySet()))
        .map { stored -> stored.mapNotNull { RecurringRule.decode(it) } }
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    /** Періодичні правила поточного власника, ordered by day. */
    val recurring: StateFlow<List<RecurringRule>> =
        OwnedRulesFlow(allRules, this).stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    init {
        // Стежить за періодичними правилами, поки живе ViewModel.
        viewModelScope.launch {
            // Each new rule list goes to DueEntriesCollector, which adds the due entries; the
            // first stored list does it at start, and collection ends only when viewModelScope is
            // cancelled.
            recurring.collect(DueEntriesCollector(this@MainViewModel))
        }
    }

    /**
     * Entries of the visible month under the selected root category (with its subcategories) and
     * of its kind, newest first; with no category selected, the result is empty.
     */
    val categoryEntries: StateFlow<List<Entry>> =
        combine(repo.entries, month, _ui) { all, m, ui -> CategoryEntries()(all, m, ui) }
            .stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    /**
     * Without a store, a fresh empty flow is used so combine still emits. Items whose category is
     * in hidden are filtered out and come back once that category is unhidden.
     */
    val suggestions: StateFlow<List<Suggestion>> =
        combine(suggestionStore?.items ?: MutableStateFlow<List<Suggestion>>(emptyList()), hidden, ::filterSuggestions)
            .stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    init {
        if (suggestionStore != null) {
            // Loading runs on the IO dispatcher, and only when a store was given.
            viewModelScope.launch(Dispatchers.IO) { SuggestionLoader(suggestionStore).run() }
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

    val syncOn: StateFlow<Boolean> = repo.syncOn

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

    /*
     * Spend goals and category visibility. Goal editing opens a GoalForm through newGoal or
     * editGoal, changes it through goalForm, and ends with saveGoal, deleteGoal or closeGoal, each of
     * which clears the form. Goals and hidden categories are always written to prefs as whole sets
     * inside viewModelScope, and those writes do nothing when prefs is null. Category actions work
     * on a key together with its subcategories.
     */

    fun setSubsOn(on: Boolean) = viewModelScope.launch {
        prefs?.setSubcategoriesOn(on)
    }

    /** Нова цел: „Всичко" по подразбиране (общ лимит), ако още няма глобална цел;
     *  иначе без избрана категория. */
    fun newGoal() {
        // The key "all" marks the global limit; if a goal already uses it, the form opens with an
        // empty key so the user must pick a category.
        val taken = goals.value.any { it.key == SpendGoal.ALL }
        _ui.update { it.copy(goal = GoalForm(key = if (taken) "" else SpendGoal.ALL)) }
    }

    fun editGoal(g: SpendGoal) =
        _ui.update {
            it.copy(
                goal = GoalForm(
                    key = g.key,
                    amount = Money.toInput(g.limitMinor),
                    editing = g.key,
                ),
            )
        }

    fun goalForm(change: (GoalForm) -> GoalForm?) =
        _ui.update { it.copy(goal = it.goal?.let(change)?.copy(error = "")) }

    fun closeGoal() = _ui.update { it.copy(goal = null) }

    /** Запис/редакция на цел в prefs.
     *  Смяна на категорията изтрива и СТАРИЯ ключ. */
    fun saveGoal() {
        val form = _ui.value.goal ?: return
        // An empty key is rejected before the amount is parsed, and the form stays open with the
        // error.
        if (form.key.isEmpty()) {
            _ui.update { it.copy(goal = form.copy(error = Ru.GOAL_PICK)) }
            return
        }
        val minor = Money.parse(form.amount)
        if (minor == null) {
            _ui.update { it.copy(goal = form.copy(error = Ru.BAD_AMOUNT)) }
            return
        }
        // For example, editing "food" and switching it to "taxi" removes both the old "food" goal
        // and any existing "taxi" goal, then adds the new one, so each key appears only once.
        val next = goals.value
            .filter { it.key != form.key && it.key != form.editing }
            .plus(SpendGoal(form.key, minor))
        // The form closes at once, and the prefs write runs afterwards.
        _ui.update { it.copy(goal = null) }
        viewModelScope.launch {
            prefs?.setSpendGoals(next.map(SpendGoal::encode).toSet())
        }
    }

    /** Маха целта изцяло. */
    fun deleteGoal() {
        // Returns without changes when there is no form or its editing key is null.
        val key = _ui.value.goal?.editing ?: return
        _ui.update { it.copy(goal = null) }
        viewModelScope.launch {
            // goals.value is read inside the coroutine, so the list is taken as it stands when the
            // write runs.
            val next = goals.value.filterNot { it.key == key }
            prefs?.setSpendGoals(next.map(SpendGoal::encode).toSet())
        }
    }

    /** Брой записи в категорията и нейните подкатегории. */
    fun countIn(key: String): Int =
        repo.entries.value.count { it.category in group(key) }

    /** „Друго" и „Друг приход" вървят заедно; всяка друга категория — с
     *  нейните подкатегории. */
    private fun importGroup(key: String): Set<String> =
        if (key == "other" || key == "other_income")
            /**
             * Either of these two keys yields the same two-key set.
             */
            setOf("other", "other_income")
        else group(key)

    /** Категория + нейните подкатегории. */
    private fun group(key: String): Set<String>
        = setOf(key) + Categories.subsOf(key).map { it.key }

    /** Скрий и тази, и нейните подкатегории; записите им се изтриват. */
    fun hideCategory(key: String) = viewModelScope.launch {
        prefs?.setHiddenCategories(hidden.value + group(key))
        // Deletes entries category by category and adds up the returned counts for the notice.
        val deleted = group(key).sumOf { repo.deleteCategory(it) }
        // {0} receives the category title and {1} receives the summed count.
        notify("categories", Ru.CATEGORY_HIDDEN
            .replace("{0}", Categories.byKey(key).title)
            .replace("{1}", deleted.toString()))
        syncQuietly()
    }

    fun restoreCategory(key: String) = viewModelScope.launch {
        prefs?.setHiddenCategories(hidden.value - group(key))
        // Clears the notice only when it belongs to "categories", so other notices stay.
        _ui.update { u ->
            if (u.noticeAt == "categories") u.copy(noticeAt = "", notice = "") else u
        }
    }

    private fun notify(at: String, text: String) = _ui.update { it.copy(noticeAt = at, notice = text) }

    /*
     * Entries, positions and the month view. The month view is rebuilt whenever the entries or the
     * selected month change. Each change to positions or entries runs in a coroutine that calls the
     * repository first and then syncQuietly. The form and one-shot texts share one MainUi flow,
     * which the screen clears through noticeShown.
     */

    /* Отданное уведомление снимаем ровно один раз (зовёт экран, когда показал). */
    fun noticeShown() = _ui.update { it.copy(notice = "", noticeAt = "") }

    /**
     * The sync starts only after the repository save returns, so it sees the new position and
     * balance.
     */
    fun savePosition(p: Position, balanceMinor: Long?) = viewModelScope.launch {
        repo.savePosition(p, balanceMinor)
        syncQuietly()
    }

    fun deletePosition(id: String) = viewModelScope.launch {
        repo.deletePosition(id)
        syncQuietly()
    }

    /**
     * Решение по спорному списку разом для всей пачки меток: «учитывать» (true)
     * убираем их из перечня исключённых; «игнорировать» (false) добавляем.
     */
    fun setCounted(keys: Collection<String>, counted: Boolean) = viewModelScope.launch {
        val p = prefs ?: return@launch
        // Example: if uncounted is {a, b} and keys is [b, c], counted=true gives {a} and
        // counted=false gives {a, b, c}.
        val next = if (counted) uncounted.value - keys.toSet()
            else uncounted.value + keys
        p.setUncountedCategories(next)
        // После решения по спорному списку сохраняем флаг «окно уже показано».
        p.setDisputedAsked(true)
    }

    /**
     * «Оставить как есть» в спорном списке: только отмечаем, что окно уже
     * показано, и больше не спрашиваем.
     */
    fun keepDisputed() = viewModelScope.launch {
        prefs?.setDisputedAsked(true)
    }

    /**
     * Очистить показанное сейчас: удаляем все записи видимого месяца, сообщаем
     * их число и синхронизируем.
     */
    fun clearMonth() = viewModelScope.launch {
        // The ids are taken from the month snapshot at call time. Entries that arrive during the
        // deletes are not removed, and the notice reports only this count.
        val removed = view.value.days.flatMap { d -> d.entries.map { it.id } }
        removed.forEach { id -> repo.delete(id) }
        _ui.update { it.copy(notice = Ru.CLEARED.replace("{0}", removed.size.toString())) }
        syncQuietly()
    }

    /* Навигация по месяцам для UI; вперёд не дальше года от текущего месяца. */
    fun prevMonth() { month.update { it.minusMonths(1) } }
    /**
     * If the current month is M, forward steps stop at M+12: a step past that leaves the month
     * unchanged. Going back has no limit.
     */
    fun nextMonth() { month.update { it.plusMonths(1).takeIf { n -> n <= YearMonth.now().plusMonths(12) } ?: it } }

    /* Новая запись: позицию переносим с последней записи того же вида
       (кроме записей остатка), если такая позиция ещё существует. */
    fun newEntry(kind: Kind, date: LocalDate = LocalDate.now()) = _ui.update { s ->
        val accounts = repo.positions.value.map { it.id }.toSet()
        // Takes the position of the most recently changed entry of the same kind. If that position
        // is no longer in the repository, the form starts with an empty position.
        val lastPosition = repo.entries.value
            .filter { it.kind == kind.key && it.category != Categories.BALANCE }
            .maxByOrNull { it.changedAt }
            ?.position?.takeIf { it in accounts }
            ?: ""
        s.copy(form = EntryForm(kind = kind, date = date, position = lastPosition))
    }

    /** Редактирование — те же поля формы с проставленным editing. */
    fun edit(e: Entry) = _ui.update { s ->
        val form = EntryForm(
            kind = Kind.of(e.kind),
            amount = Money.toInput(e.amountMinor),
            category = e.category,
            date = e.localDate,
            note = e.note,
            account = Accounts.byKey(e.account).key,
            position = e.position,
            editing = e,
        )
        // Повторение берём из действующего правила, которому принадлежит запись.
        val rule = recurring.value.firstOrNull { it.owns(e) }
        // Repeat and its day come from the first rule whose owns(e) is true. Without such a rule,
        // the form keeps its default repetition fields.
        s.copy(form = if (rule == null) form else form.copy(repeat = rule.period.key, repeatDay = rule.day))
    }

    /*
     * Two ways of editing entries: a single-entry form, and a quick panel whose free text is parsed
     * into draft forms. Every UI change is an atomic update of _ui, while writes to entries and
     * recurring rules run as coroutines in the view model scope. The quick flow runs in order: open,
     * set text, parse into drafts, then edit or remove drafts, and finally save them. Editing a
     * draft copies it into the form along with its index.
     */

    // Keeps the rules of other owners and replaces this owner's rules with the given ones.
    internal suspend fun saveRules(rules: List<RecurringRule>): Unit? =
        prefs?.setRecurring((allRules.value.filter { it.owner != owner } + rules).map { RecurringRule.encode(it) }.toSet())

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
                    .filter { it.kind == kind.key && it.category != Categories.BALANCE }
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
            ui.copy(form = draft.copy(error = "", draft = index))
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
            // Drafts are saved one after another in a single coroutine, in list order (SaveDrafts.kt).
            saveDrafts(drafts)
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

    /*
     * Form, delete and undo actions become repository writes, each followed by syncQuietly inside
     * one coroutine.
     */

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
            amountMinor = cents,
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
            amountMinor = cents,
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
        // Save, repeat update and sync run in this order; editing updates the repeat rules even
        // with an empty repeat value, which drops the rules that own the entry.
        viewModelScope.launch {
            repo.save(entry)
            if (f.repeat.isNotEmpty() || f.editing != null) {
                updateRepeatRules(f.repeat, f.repeatDay, entry)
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

    /*
     * Moving entries between categories and editing user-added categories. A pending move request
     * lives in _ui.similar and its result in the notice. Repository changes run in viewModelScope
     * and end with syncQuietly. Category edits replace Categories.custom in memory first, then save
     * the encoded set to prefs when prefs is present.
     */

    fun moveSimilar(yes: Boolean) {
        // The request is cleared before anything else, whatever the answer, so a repeated call
        // returns here and does not move the entries twice.
        val req = _ui.value.similar ?: return
        _ui.update { it.copy(similar = null) }
        if (yes) viewModelScope.launch {
            val moved = repo.moveToCategory(req.ids, req.to)
            val title = Categories.byKey(req.to, req.kind).title
            // {0} becomes the count the repository reports and {1} the category title, so moving 3
            // entries gives "3" in place of {0}.
            _ui.update { it.copy(notice = Ru.MOVED.replace("{0}", moved.toString()).replace("{1}", title)) }
            syncQuietly()
        }
    }

    /** переместить выбранные записи и запомнить связку «заметка → категория» */
    fun moveEntries(ids: Set<String>, to: String) = viewModelScope.launch {
        // Notes are learned from the entries as they are before the move, and only for selected
        // entries with a non-blank note.
        repo.entries.value.filter { it.id in ids && it.note.isNotBlank() }
            .forEach { learn(it.note, to) }
        val moved = repo.moveToCategory(ids, to)
        // Kind follows the open category, and no open category counts as EXPENSE.
        val kind = if (_ui.value.category?.income == true) Kind.INCOME else Kind.EXPENSE
        val title = Categories.byKey(to, kind).title
        _ui.update { it.copy(notice = Ru.MOVED.replace("{0}", moved.toString()).replace("{1}", title)) }
        syncQuietly()
    }

    /** переименовать добавленную категорию (только свои — кастомные) */
    fun renameCategory(key: String, title: String): String {
        // An unknown or built-in key returns the same empty result as success.
        val c = Categories.custom.firstOrNull { it.key == key } ?: return ""
        val name = Categories.cleanTitle(title)
        if (name.isEmpty()) return Ru.CATEGORY_NAME_EMPTY
        // Names must be unique case-insensitively among siblings, meaning top-level categories of
        // the same kind or subcategories of the same parent, not counting the category itself.
        val siblings = if (c.parent.isEmpty()) Categories.of(c.kind) else Categories.subsOf(c.parent)
        if (siblings.any { it.key != key && it.title.equals(name, ignoreCase = true) }) return Ru.CATEGORY_NAME_TAKEN
        val updated = Categories.custom.map { if (it.key == key) it.copy(title = name) else it }
        Categories.custom = updated
        viewModelScope.launch { prefs?.setCustomCategories(updated.map(Categories::encode).toSet()) }
        return ""
    }

    /** удалить добавленную подкатегорию; записи с неё уходят родительской категории */
    fun deleteSubcategory(key: String) = viewModelScope.launch {
        // Only custom subcategories qualify, so top-level custom categories are never deleted
        // here.
        val c = Categories.custom.firstOrNull { it.key == key && it.parent.isNotEmpty() } ?: return@launch
        val ids = repo.entries.value.filter { it.category == key }.map { it.id }.toSet()
        // Entries go to the parent before the subcategory is removed.
        if (ids.isNotEmpty()) repo.moveToCategory(ids, c.parent)
        val remaining = Categories.custom.filter { it.key != key }
        Categories.custom = remaining
        prefs?.setCustomCategories(remaining.map(Categories::encode).toSet())
        syncQuietly()
    }

    /** число записей ровно в этой категории, без подкатегорий */
    fun countExact(key: String): Int = repo.entries.value.count { it.category == key }

    /** создать категорию и сразу перенести в неё записи */
    fun createCategoryAndMove(title: String, ids: Set<String>): String {
        val kind = if (_ui.value.category?.income == true) Kind.INCOME else Kind.EXPENSE
        val created = createCategory(title, kind) ?: return Ru.CATEGORY_NAME_EMPTY
        // moveEntries only launches the move, so this returns before the entries have been moved.
        if (ids.isNotEmpty()) moveEntries(ids, created.key)
        return ""
    }

    /*
     * Pending bank suggestions become ledger entries; categories are created and statement imports
     * opened here too. Every suggestion path goes through entryOf, so accepting, bulk import,
     * duplicate checks and the prefilled form all build the same entry. Each accept path saves
     * through repo, marks the suggestion done on the IO dispatcher, then calls syncQuietly. Calls
     * made through suggestionStore or prefs are skipped when they are null.
     */

    /**
     * Creates a custom category, or returns the existing one with the same title.
     *
     * An existing title is returned as-is rather than duplicated. Parent and icon may be left out
     * (a root category without an icon).
     */
    fun createCategory(
        title: String,
        kind: Kind,
        parent: String = "",
        icon: String = "",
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
            .filter { it.kind == kind.key && it.category != Categories.BALANCE }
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
            date = s.date,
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
     * Duplicates are left pending, and the notice reports how many went in.
     */
    fun acceptAllSuggestions(): Job = viewModelScope.launch {
        // Each suggestion is checked against the ledger as it stands before this import.
        val clean = suggestions.value.filterNot(::isDuplicate)
        repo.import_(clean.map(::entryOf))
        withContext(Dispatchers.IO) { suggestionStore?.doneAll(clean.map { it.id }) }
        _ui.update {
            it.copy(
                notice = Ru.IMPORT_DONE.replace("{0}", clean.size.toString()),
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
                    suggestion = s.id,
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
        // A read that throws (a revoked or vanished document) counts as unreadable, not as a crash.
        val bytes = withContext(Dispatchers.IO) { readBytesOrNull(read) }
        val opened = withContext(Dispatchers.Default) {
            // Unreadable bytes (null) give the preview that says so.
            buildImportPreview(bytes)
        }
        _ui.update { s ->
            when {
                // Dismissed while the file was still parsing: keep it dismissed.
                s.import?.loading != true -> s
                else -> s.copy(import = opened)
            }
        }
    }

    /*
     * The bank statement import. A preview is built from parsed operations for a chosen position
     * and rebuilt whenever the position, the excluded categories or the duplicates switch change;
     * confirming it (ImportConfirmation) writes the entries and places matching entries without a
     * position. Writes are followed by a sync. Hidden and remembered-excluded categories come from
     * prefs as StateFlows that the preview reads synchronously.
     */

    /** Создать новую позицию с названием источника выписки
     *  и пересобрать предпросмотр импорта под неё. */
    fun importNewPosition() {
        val src = _ui.value.import?.source
        // Nothing happens when there is no preview, no source or an empty source title.
        val title = src?.title?.takeIf { it.isNotEmpty() } ?: return
        val target = Position(name = title, type = "bank")
        viewModelScope.launch {
            // The position is saved before the rebuild. The rebuild passes the preview's own
            // excluded set, so the categories the user already toggled survive the position
            // switch.
            repo.savePosition(target, null)
            _ui.update {
                it.copy(
                    import = it.import?.let { p ->
                        p.buildPreview(target.id, excluded = p.excluded)
                    },
                )
            }
            // Сразу синхронизировать изменения.
            syncQuietly()
        }
    }
    /** Пересобрать предпросмотр импорта под существующую позицию. */
    fun importPosition(id: String) { _ui.update { it.copy(import = it.import?.buildPreview(id, excluded = it.import.excluded)) } }
    /** Собрать preview под позицию: операции выписки, дедуп уже имеющихся
     *  и исключённые категории. [excluded] — явный набор исключений,
     *  иначе исключаются скрытые и запомненные категории. */
    internal fun ImportPreview.buildPreview(
        position: String,
        excluded: Set<String>? = null,
        addDuplicates: Boolean = this.addDuplicates,
    ): ImportPreview {
        // The type is null when the id is not among the known positions, and it is passed to
        // Importer as null.
        val positionType = repo.positions.value.firstOrNull { it.id == position }?.type
        val entries = Importer.toEntries(ops, position, positionType)
        val allGroups = entries.map { it.category }.toSet()
        // Без явного набора исключаются скрытые и запомненные категории.
        val ex = excluded ?: allGroups.filter { it in hidden.value || it in importExcluded.value }.toSet()
        val (skipped, candidates) = entries.partition { it.category in ex }
        // Дубли: id операции выписки → id уже имеющейся записи.
        val dupeMatches = Duplicates.pairs(candidates, repo.entries.value)
        val dupeIds = dupeMatches.keys
        // Дубли идут в импорт, только если их включили.
        val toAdd = if (addDuplicates) candidates else candidates.filterNot { it.id in dupeIds }
        val entryById = repo.entries.value.filter { !it.deleted }.associateBy { it.id }
        // Живые записи с пустой позицией — совпавшие по id или найденные как дубли.
        val positionable = if (position.isEmpty()) emptySet() else buildSet {
            for (candidate in candidates) {
                val dup = entryById[candidate.id] ?: continue
                add(dup.id)
            }
            addAll(if (addDuplicates) emptyList() else dupeMatches.values)
        }.filter { id -> entryById[id]?.position?.isEmpty() == true }.toSet()
        // duplicates counts every duplicate match whatever addDuplicates is. remembered is
        // recomputed only when exclusions are derived automatically; an explicit set keeps the
        // previous count.
        return copy(
            addDuplicates = addDuplicates,
            entries = toAdd,
            position = position,
            existing = repo.existing(toAdd.map { it.id }),
            fixable = repo.fixable(toAdd),
            excluded = ex,
            hiddenSkipped = skipped.size,
            duplicates = dupeIds.size,
            positionable = positionable,
            all = entries,
            remembered = if (excluded == null) allGroups.count { it in importExcluded.value } else remembered,
        )
    }
    /** Добавить дубли в импорт или убрать — с пересборкой предпросмотра. */
    fun importAddDuplicates(on: Boolean) {
        // The current position and exclusions are passed unchanged, so only the duplicates flag
        // differs in the rebuild.
        _ui.update { it.copy(import = it.import?.buildPreview(it.import.position, it.import.excluded, on)) }
    }
    /**
     * Исключить категорию (вместе с её группой) из импорта или вернуть её.
     */
    fun importToggle(category: String) {
        _ui.update {
            it.copy(
                import = it.import?.let { p ->
                    val excluded = if (category in p.excluded) p.excluded - importGroup(category)
                    else p.excluded + importGroup(category)
                    p.buildPreview(p.position, excluded)
                },
            )
        }
    }
    /** Подтвердить импорт: закрыть предпросмотр и записать операции. */
    fun confirmImport() {
        val preview = _ui.value.import ?: return
        // The captured preview is used below, so the UI closes at once and later state changes
        // cannot alter what is written.
        _ui.update { it.copy(import = null) }
        // ImportConfirmation saves the choices, writes the entries, posts the notice and syncs.
        viewModelScope.launch { ImportConfirmation(preview, this@MainViewModel)() }
    }
    fun closeImport() { _ui.update { it.copy(import = null) } }

    /** Удалить все данные, сообщить число удалённых записей
     *  и синхронизировать, если синхронизация включена. */
    fun clearAll(): Job = viewModelScope.launch {
        val count = repo.clearAll()
        notify("data", Ru.CLEARED.replace("{0}", count.toString()))
        if (repo.syncOn.value) repo.trySync()
    }

    /** Несинхронизированные записи (счётчик для диалога выхода). */
    suspend fun unsyncedCount(): Int = repo.unsyncedCount()
    /** Синхронизировать перед выходом; false — синхронизация выключена
     *  или не удалась. */
    suspend fun syncBeforeLogout(): Boolean = if (repo.syncOn.value) repo.trySync() else false

    fun syncNow() {
        // The syncing flag is set before launching, so a second tap while a sync runs returns
        // here. The result notice is addressed to "account".
        if (account == null || !repo.syncOn.value || _ui.value.syncing) return
        _ui.update { it.copy(syncing = true) }
        viewModelScope.launch {
            val ok = repo.trySync()
            _ui.update { it.copy(syncing = false, notice = if (ok) Ru.SYNCED else Ru.SYNC_FAILED, noticeAt = "account") }
        }
    }

    /** Тихая синхронизация без сообщений; только для вошедшего пользователя. */
    internal suspend fun syncQuietly() {
        account ?: return
        repo.trySync()
    }
}
