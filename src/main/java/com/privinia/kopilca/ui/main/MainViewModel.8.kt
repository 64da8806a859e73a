/*
 * Holds the main screen state in one StateFlow and runs the bank statement import. A preview is
 * built from parsed operations for a chosen position and rebuilt whenever the position, the
 * excluded categories or the duplicates switch change; confirming it writes the entries and moves
 * matching media entries. Writes are followed by a sync, and the quiet sync after creating a
 * position runs only when an account id was read. Hidden and remembered-excluded categories come
 * from the repository as StateFlows that the preview reads synchronously.
 */
package com.privinia.kopilca.ui.main

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.google.firebase.Firebase
import com.google.firebase.auth.auth
import com.privinia.kopilca.data.EntriesRepository
import com.privinia.kopilca.data.bank.Duplicates
import com.privinia.kopilca.data.bank.Importer
import com.privinia.kopilca.data.model.Entry
import com.privinia.kopilca.data.model.Position
import com.privinia.kopilca.ui.Ru
import java.util.logging.Level
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class MainViewModel : ViewModel() {
    private val _ui = MutableStateFlow(MainUi())
    val ui: StateFlow<MainUi> = _ui.asStateFlow()
    /**
     * The account is read once at construction. A LinkageError from the Firebase library is logged
     * and leaves it null, which turns syncNow and syncQuietly into no-ops.
     */
    private val account: String? = try {
        Firebase.auth.currentUser?.uid
    } catch (e: LinkageError) {
        LOG.log(Level.SEVERE, "(KOPI/BRNB/MVM/INIT01) Firebase недоступен", e)
        null
    }

    private val repo = EntriesRepository(PrefsStore(App.instance.prefs), account)
    /**
     * buildPreview reads these through .value. Before the first collector subscribes, that value
     * is the empty initial set.
     */
    private val hidden = repo.hiddenCategories
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptySet())
    private val importExcluded = repo.importExcluded
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptySet())

    val syncOn = repo.syncOn
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), false)

    /** Создать новую позицию с названием источника выписки
     *  и пересобрать предпросмотр импорта под неё. */
    fun importNewPosition() {
        val src = _ui.value.import?.source
        // Nothing happens when there is no preview, no source or an empty source title.
        val title = src?.title?.takeIf { it.isNotEmpty() } ?: return
        val target = Position(title = title, type = "bank")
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
    private fun ImportPreview.buildPreview(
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
        val moveMedia = if (position.isEmpty()) emptySet() else buildSet {
            for (candidate in candidates) {
                val dup = entryById[candidate.id] ?: continue
                add(dup.id)
            }
            addAll(if (addDuplicates) emptyList() else dupeMatches.values)
        }.filter { id -> entryById[id]?.position?.isEmpty() == true }.toSet()
        // movedPositionCount counts every duplicate match whatever addDuplicates is. remembered is
        // recomputed only when exclusions are derived automatically; an explicit set keeps the
        // previous count.
        return copy(
            addDuplicates = addDuplicates,
            entries = toAdd,
            position = position,
            existingIds = repo.existing(toAdd.map { it.id }),
            fixableIds = repo.fixable(toAdd),
            excluded = ex,
            skippedCount = skipped.size,
            movedPositionCount = dupeIds.size,
            moveMediaIds = moveMedia,
            parsedEntries = entries,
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
        viewModelScope.launch {
            // added fills the {0} placeholder. pushed alone decides the final sync, which runs
            // after the media move so one sync follows both.
            val (pushed, added) = repo.writeImport(preview.entries, preview.position, preview.excluded)
            notify("data", Ru.IMPORT_DONE.replace("{0}", added.toString()))
            if (preview.moveMediaIds.isNotEmpty()) {
                repo.moveMediaEntries(preview.moveMediaIds, preview.position, preview.excluded)
            }
            if (pushed) repo.trySync()
        }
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
        // here. The result message is addressed to "account".
        if (account == null || !repo.syncOn.value || _ui.value.syncing) return
        _ui.update { it.copy(syncing = true) }
        viewModelScope.launch {
            val ok = repo.trySync()
            _ui.update { it.copy(syncing = false, msg = if (ok) Ru.SYNCED else Ru.SYNC_FAILED, msgAt = "account") }
        }
    }

    /** Тихая синхронизация без сообщений; только для вошедшего пользователя. */
    private suspend fun syncQuietly() {
        account ?: return
        repo.trySync()
    }

    /**
     * page and query are read once at call time, so the flow ignores their later changes. Each
     * call builds a new StateFlow.
     */
    fun items(position: String): StateFlow<List<Entry>> = repo.items(position, _ui.value.page, _ui.value.query, hidden)
        .stateIn(
            scope = viewModelScope,
            started = SharingStarted.WhileSubscribed(5_000),
            initialValue = emptyList()
        )

}
