/*
 * Holds the main screen's state as StateFlows that are started eagerly in viewModelScope: the
 * entries, positions and recurring rules from the repository, the month view, and the preference
 * flags. The month view is rebuilt whenever the entries or the selected month change. Each change
 * to positions or entries runs in a coroutine that calls the repository first and then
 * syncQuietly. The form and one-shot texts share one MainUi flow, which the screen clears through
 * noticeShown.
 */
package com.privinia.kopilca.ui.main

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.privinia.kopilca.data.EntriesRepository
import com.privinia.kopilca.data.PrefsStore
import com.privinia.kopilca.data.model.Accounts
import com.privinia.kopilca.data.model.Entry
import com.privinia.kopilca.data.model.Kind
import com.privinia.kopilca.data.model.Money
import com.privinia.kopilca.data.model.Position
import com.privinia.kopilca.data.model.RecurringRule
import com.privinia.kopilca.ui.Ru
import java.time.LocalDate
import java.time.YearMonth
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class MainViewModel(
    private val repo: EntriesRepository,
    private val account: String?,
    private val prefs: PrefsStore?,
) : ViewModel() {

    private val owner get() = account ?: ""

    private val month = MutableStateFlow(YearMonth.now())

    private val _ui = MutableStateFlow(MainUi())
    val ui: StateFlow<MainUi> = _ui.asStateFlow()

    val entries: StateFlow<List<Entry>> = repo.entries

    val positions: StateFlow<List<Position>> = repo.positions

    /**
     * With no PrefsStore this set is always empty. Eager sharing keeps value current, so
     * setCounted can read it without collecting.
     */
    val uncounted: StateFlow<Set<String>> = (prefs?.uncountedCategories ?: flowOf(emptySet()))
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptySet())

    val disputedAsked: StateFlow<Boolean> = (prefs?.disputedAsked ?: flowOf(false))
        .stateIn(viewModelScope, SharingStarted.Eagerly, false)

    /**
     * The initial value is computed from the current entries and month, so view.value is usable
     * before combine first emits.
     */
    val view: StateFlow<MonthView> = combine(entries, month) { list, m -> MonthView.of(list, m) }
        .stateIn(viewModelScope, SharingStarted.Eagerly, MonthView.of(entries.value, month.value))

    val recurring: StateFlow<List<RecurringRule>> = repo.recurring

    /* Отданное уведомление снимаем ровно один раз (зовёт экран, когда показал). */
    fun noticeShown() = _ui.update { it.copy(notice = "", error = "") }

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
        // deletes are not removed, and the message reports only this count.
        val removed = view.value.days.flatMap { d -> d.entries.map { it.id } }
        removed.forEach { id -> repo.delete(id) }
        _ui.update { it.copy(message = Ru.CLEARED.replace("{0}", removed.size.toString())) }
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
            .filter { it.kind == kind.key && it.category != "balance" }
            .maxByOrNull { it.changedAt }
            ?.position?.takeIf { it in accounts }
            ?: ""
        s.copy(form = EntryForm(kind = kind, date = date, position = lastPosition))
    }

    /** Редактирование — те же поля формы с проставленным entry. */
    fun edit(e: Entry) = _ui.update { s ->
        val form = EntryForm(
            kind = Kind.of(e.kind),
            amount = Money.toInput(e.amountMinor),
            category = e.category,
            date = e.localDate,
            note = e.note,
            account = Accounts.byKey(e.account).key,
            position = e.position,
            entry = e,
        )
        // Повторение берём из действующего правила, которому принадлежит запись.
        val rule = recurring.value.firstOrNull { it.owns(e) }
        // Period and day come from the first rule whose owns(e) is true. Without such a rule, the
        // form keeps its default repetition fields.
        s.copy(form = if (rule == null) form else form.copy(period = rule.period.key, day = rule.day))
    }

}
