/*
 * Holds the main screen's UI state in a MainUi flow and manages spend goals and category
 * visibility. Goal editing opens a GoalForm through newGoal or editGoal, changes it through
 * goalForm, and ends with saveGoal, deleteGoal or closeGoal, each of which clears the form. Goals
 * and hidden categories are always written to prefs as whole sets inside viewModelScope, and those
 * writes do nothing when prefs is null. Category actions work on a key together with its
 * subcategories.
 */
package com.privinia.kopilca.ui.main

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.privinia.kopilca.data.EntriesRepository
import com.privinia.kopilca.data.PrefsStore
import com.privinia.kopilca.data.model.Categories
import com.privinia.kopilca.data.model.Category
import com.privinia.kopilca.data.model.Money
import com.privinia.kopilca.data.model.SpendGoal
import com.privinia.kopilca.ui.Ru
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class MainViewModel(
    private val repo: EntriesRepository,
    private val prefs: PrefsStore? = null,
) : ViewModel() {

    val customCategories: StateFlow<List<Category>>
    val goals: StateFlow<List<SpendGoal>>

    private val _ui = MutableStateFlow(MainUi())
    private val ui: StateFlow<MainUi> = _ui

    fun setSubsOn(on: Boolean) = viewModelScope.launch {
        prefs?.setSubcategoriesOn(on)
    }

    /** Нова цел: „Всичко" по подразбиране (общ лимит), ако още няма глобална цел;
     *  иначе без избрана категория. */
    fun newGoal() {
        // The key "all" marks the global limit; if a goal already uses it, the form opens with an
        // empty key so the user must pick a category.
        val taken = goals.value.any { it.key == "all" }
        _ui.update { it.copy(goal = GoalForm(key = if (taken) "" else "all")) }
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
        val ibans = group(key).sumOf { repo.deleteCategory(it) }
        // {0} receives the category title and {1} receives the summed count.
        notify("categories", Ru.CATEGORY_HIDDEN
            .replace("{0}", Categories.byKey(key).title)
            .replace("{1}", ibans.toString()))
        syncQuietly()
    }

    fun restoreCategory(key: String) = viewModelScope.launch {
        prefs?.setHiddenCategories(hidden.value - group(key))
        // Clears the notice only when it belongs to "categories", so other notices stay.
        _ui.update { u ->
            if (u.noticeAt == "categories") u.copy(noticeAt = "", noticeText = "") else u
        }
    }

    private fun notify(at: String, text: String) = _ui.update { it.copy(noticeAt = at, noticeText = text) }

}
