/*
 * Keeps per-profile import suggestions in a sealed JSON file and publishes the active list through
 * a StateFlow. Every public method is synchronized, and all except clear call load first. load
 * reads the file at most once per profile, and each later change rewrites the whole state through
 * save. Ids in handled are remembered so add never brings back a finished suggestion. use switches
 * profile, records the choice in its own file and reloads.
 */
package com.privinia.kopilca.data.bank

import com.privinia.kopilca.data.local.Sealer
import java.io.File
import java.time.LocalDate
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * Хранилище активных предложений импорта. Зашифровано через [sealer].
 *
 * Держит только СВЕЖИЕ предложения: не старше [DAYS] дней, не больше [MAX], самые
 * новые сверху. «Сделано» помечается id в [handled], чтобы предложение снова не
 * добавилось, и удаляет его из списка.
 */
class SuggestionStore(
    private val dir: File,
    private val sealer: Sealer,
) {
    private companion object {
        const val FILE = "suggestions.dat"
        /** Сколько дней держать неразобранное предложение. */
        const val DAYS = 60L
        /** Жёсткий потолок числа активных предложений. */
        const val MAX = 200
    }

    /**
     * Holds the last chosen profile across restarts; at construction any content other than 0–64
     * lowercase hex characters falls back to the shared file.
     */
    private val profileFile = File(dir, "suggestions.profile")

    /** Текущий профиль; пустой — общий файл [FILE]. */
    private var profile: String = runCatching { profileFile.readText().trim() }
        .getOrDefault("")
        .let { if (it.matches(Regex("[0-9a-f]{0,64}"))) it else "" }

    /**
     * An empty profile maps to suggestions.dat; profile "ab" maps to suggestions-ab.dat.
     */
    private fun getFile(): File = File(dir, if (profile.isEmpty()) FILE else "suggestions-$profile.dat")

    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }

    @Serializable
    private data class State(val items: List<Suggestion> = emptyList(), val handled: List<String> = emptyList())

    private val _items = MutableStateFlow<List<Suggestion>>(emptyList())
    /**
     * Insertion order matters because done trims the oldest ids first.
     */
    private var handled = LinkedHashSet<String>()
    private var loaded = false

    val items: StateFlow<List<Suggestion>> = _items.asStateFlow()

    /** Переключить профиль: файл и загруженные предложения этого профиля. */
    @Synchronized
    fun use(profile: String) {
        if (profile == this.profile) return
        this.profile = profile
        runCatching {
            dir.mkdirs()
            profileFile.writeText(profile)
        }
        // Resets in-memory state before load, since load returns early while loaded is true.
        loaded = false; handled = LinkedHashSet(); _items.value = emptyList()
        load()
    }

    @Synchronized
    fun load() {
        if (loaded) return
        // Set before reading, so a missing, unopenable or undecodable file leaves empty state
        // without retrying.
        loaded = true
        if (!getFile().isFile) return
        val plain = runCatching { sealer.open(getFile().readText()) }.getOrNull() ?: return
        val state = runCatching { json.decodeFromString<State>(plain) }.getOrNull() ?: return
        handled = LinkedHashSet(state.handled)
        // При загрузке тоже отсекаем просрочку.
        _items.value = state.items.fresh()
    }

    /** Добавить предложение, если оно ещё не обработано и не активно. */
    @Synchronized
    fun add(s: Suggestion) {
        load()
        if (s.id in handled) return
        if (_items.value.any { it.id == s.id }) return       // уже активно — id тот же
        // The new item is merged, stale entries are dropped and the list is sorted newest first;
        // take then keeps the newest 200.
        _items.value = (listOf(s) + _items.value).fresh()
            .take(MAX)
        save()
    }

    /** Помечено «сделано»: убрать из списка и больше не показывать эту транзакцию. */
    @Synchronized
    fun done(id: String) {
        load()
        handled += id
        // With 601 ids, the earliest inserted is removed, leaving 600.
        while (handled.size > 600) handled.remove(handled.first())
        _items.value = _items.value.filterNot { it.id == id }
        save()
    }

    /** Несколько сразу «сделано», с одной записью файла. */
    @Synchronized
    fun doneAll(ids: List<String>) {
        load()
        handled += ids
        while (handled.size > 600) handled.remove(handled.first())
        _items.value = _items.value.filterNot { it.id in ids }
        save()
    }

    /** Сбросить список, [handled] и файл текущего профиля. */
    @Synchronized
    fun clear() {
        _items.value = emptyList()
        handled.clear()
        getFile().delete()
    }

    /** Отсечь просрочку ([DAYS]) и отсортировать по дате (новые сверху). */
    private fun List<Suggestion>.fresh(): List<Suggestion> {
        val limit = LocalDate.now().minusDays(DAYS)
        // Only dates strictly before today minus 60 days are dropped, so an item dated exactly on
        // the limit stays.
        return filter { !it.localDate.isBefore(limit) }
            .sortedByDescending { it.date }
    }

    private fun save() {
        dir.mkdirs()
        val tmp = File(dir, getFile().name + ".tmp")
        val plain = json.encodeToString(State.serializer(), State(_items.value, handled.toList()))
        tmp.writeText(sealer.seal(plain))
        // If renaming over an existing file fails, the old file is deleted and the rename is tried
        // again.
        if (!tmp.renameTo(getFile())) {
            getFile().delete(); tmp.renameTo(getFile())
        }
    }
}
