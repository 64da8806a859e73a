/*
 * ViewModel for moving entries between categories and for editing user-added categories. Its UI
 * state lives in a MutableStateFlow that holds a pending move request and a message for the user.
 * Repository changes run in viewModelScope and end with syncQuietly. Category edits replace
 * Categories.custom in memory first, then save the encoded set to prefs when prefs is present.
 */
package com.privinia.kopilca.ui.main

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.privinia.kopilca.data.EntriesRepository
import com.privinia.kopilca.data.PrefsStore
import com.privinia.kopilca.data.model.Categories
import com.privinia.kopilca.data.model.Kind
import com.privinia.kopilca.ui.Ru
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class MainViewModel(private val repo: EntriesRepository, private val prefs: PrefsStore?,
                    private val voice: VoiceInput? = null, private val vision: VisionInput? = null,
                    private val rateSource: RateSource? = null) : ViewModel() {
    private val _ui = MutableStateFlow(MainUi())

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
            _ui.update { it.copy(message = Ru.MOVED.replace("{0}", moved.toString()).replace("{1}", title)) }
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
        _ui.update { it.copy(message = Ru.MOVED.replace("{0}", moved.toString()).replace("{1}", title)) }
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

}
