/*
 * Keeps one in-memory LocalData as the working copy of entries and positions, changes it only
 * under a single mutex, saves every change through LocalStore on the IO dispatcher and then
 * republishes the live, sorted lists into StateFlows. Until open runs, data is an empty LocalData
 * and opened stays false. Deletions become tombstones only when sync is allowed while logged in,
 * or the profile has a lastSync; otherwise items are dropped outright. Sync pushes dirty items in
 * batches and hands the server reply to SyncMerge. The guest profile is the empty-string profile,
 * which adoptGuest and detachAccount move data into and out of.
 */
package com.privinia.kopilca.data

import com.privinia.kopilca.data.api.ApiError
import com.privinia.kopilca.data.api.KopilkaApi
import com.privinia.kopilca.data.bank.BankCategories
import com.privinia.kopilca.data.bank.BankOp
import com.privinia.kopilca.data.local.LocalData
import com.privinia.kopilca.data.local.LocalStore
import com.privinia.kopilca.data.local.SyncMerge
import com.privinia.kopilca.data.model.Categories
import com.privinia.kopilca.data.model.Entry
import com.privinia.kopilca.data.model.Kind
import com.privinia.kopilca.data.model.Money
import com.privinia.kopilca.data.model.Position
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlin.math.abs

/** Локальный-first слой записей: сторадж — источник правды, сеть только догоняет. */
class EntriesRepository(private val store: LocalStore, private val api: KopilkaApi) {
    /**
     * Serializes every read-modify-write of data; sync holds it only around snapshots and merges,
     * so the network call runs unlocked and edits can land meanwhile.
     */
    private val mutex = Mutex()
    /**
     * Holds tombstones as well as live items; it is only ever replaced whole under the mutex, and
     * publish must follow each replacement.
     */
    private var data = LocalData()

    private val _positions = MutableStateFlow<List<Position>>(emptyList())
    val positions = _positions.asStateFlow()

    /** Разрешение на синхронизацию. */
    private val _syncOn = MutableStateFlow(false)
    val syncOn = _syncOn.asStateFlow()
    fun allowSync(on: Boolean) { _syncOn.value = on }

    /**
     * Newest localDate first, with changedAt descending breaking ties; tombstones are hidden.
     */
    private val _entries = MutableStateFlow<List<Entry>>(emptyList())
    val entries = _entries.asStateFlow()

    /**
     * Set after the first open completes; nothing in this class resets it.
     */
    private val _opened = MutableStateFlow(false)
    val opened = _opened.asStateFlow()

    /** Открыть профиль учётки: перенести общие данные и поднять локальные. */
    suspend fun open(email: String?) {
        mutex.withLock {
            data = withContext(Dispatchers.IO) {
                store.migrateShared()   // перенос общего хранилища до выбора профиля
                // A null email selects the guest profile ""; the profile must be set before load,
                // because load reads the current profile.
                store.profile = email?.let { LocalStore.profileOf(it) } ?: ""
                store.load()
            }
            // Publishing before opened flips means observers never see opened as true with empty
            // lists.
            publish()
            _opened.value = true
        }
    }

    /** Записей, накопленных гостем под гостевым профилем — до входа. */
    suspend fun guestCount(): Int = mutex.withLock {
        if (store.profile == "") return@withLock 0  // текущий профиль и есть гостевой
        // Reads the guest profile by name without switching store.profile.
        val guest = withContext(Dispatchers.IO) { store.load("") }
        // Live entries and live positions are summed, so 3 entries and 1 position give 4.
        guest.entries.count { !it.deleted } + guest.positions.count { !it.deleted }
    }

    /** Перенести гостевые записи и счета в учётку — уйдут в следующую её отправку. */
    suspend fun adoptGuest() = mutex.withLock {
        if (store.profile == "") return@withLock
        withContext(Dispatchers.IO) {
            val guest = store.load("")
            // Guest tombstones are dropped, and the rest are marked dirty so the account's next
            // sync pushes them.
            val entries = guest.entries.filter { !it.deleted }.map { it.copy(dirty = true) }
            val positions = guest.positions.filter { !it.deleted }.map { it.copy(dirty = true) }
            // On an id clash the guest copy replaces the account's item.
            val skipE = entries.map { it.id }.toSet()
            val skipP = positions.map { it.id }.toSet()
            data = data.copy(
                entries = data.entries.filter { it.id !in skipE } + entries,
                positions = data.positions.filter { it.id !in skipP } + positions,
            )
            // The account is saved before the guest profile is cleared, so if the first save
            // throws, the guest data stays where it was.
            store.save(data)
            store.save("", LocalData())   // гостевой профиль очищается
        }
        publish()
    }

    /** Убрать все записи и счета локально; при синхронизации они уходят на сервер
     *  тумбстоунами. Возвращает число убранных записей. */
    suspend fun clearAll(): Int = mutex.withLock {
        // Counted before clearing and only for live entries; positions are not included in the
        // returned number.
        val n = data.entries.count { !it.deleted }
        // Счёт становится тумбстоуном по тем же правилам, что и запись: синхронизация
        // включена или профиль уже синхронизировался — иначе он просто убирается.
        fun mark(p: Position): Position? {
            // Same rule as tombstone, so entries and positions of one profile are treated alike.
            val sync = (api.loggedIn && _syncOn.value) || data.lastSync.isNotEmpty()
            return if (sync) p.copy(changedAt = Entry.nowIso(), deleted = true, dirty = true) else null
        }
        data = data.copy(
            entries = data.entries.mapNotNull { e -> if (e.deleted) e else tombstone(e) },
            positions = data.positions.mapNotNull { p -> if (p.deleted) p else mark(p) },
        )
        withContext(Dispatchers.IO) { store.save(data) }
        publish()
        n
    }

    /**
     * Upsert by id: an existing entry, even a tombstone, is replaced and revived with deleted
     * false.
     */
    suspend fun save(entry: Entry) = change { entries ->
        val e = entry.copy(changedAt = Entry.nowIso(), deleted = false, dirty = true)
        entries.filter { it.id != e.id } + e
    }

    /** Добавляет только записи, чьих id ещё нет; возвращает число добавленных. */
    suspend fun addIfAbsent(entries: List<Entry>): Int {
        // The lambda runs inside change before it returns, so the counter is final by the time it
        // is returned.
        var added = 0
        change { current ->
            val have = current.map { it.id }.toSet()
            // have includes tombstones, so an id deleted earlier is not added again.
            val fresh = entries.filter { it.id !in have }.map { it.copy(changedAt = Entry.nowIso(), dirty = true) }
            added = fresh.size
            current + fresh
        }
        return added
    }

    /** Сколько из переданных id уже лежат в локальной базе. */
    fun existing(ids: Collection<String>): Int {
        // Reads the published flow without the lock, so only live entries count and deleted ids
        // are ignored.
        val have = _entries.value.map { it.id }.toSet()
        return ids.count { it in have }
    }

    /** Привязывает выбранные записи без счёта к счёту и его типу. */
    suspend fun setPosition(ids: Set<String>, position: String, type: String): Int {
        var changed = 0
        change { current ->
            current.map { e ->
                if (e.id in ids && !e.deleted && e.position.isEmpty()) {
                    changed++
                    e.copy(account = type, position = position, changedAt = Entry.nowIso(), dirty = true)
                } else e
            }
        }
        return changed
    }

    /** Итог импорта: сколько записей добавлено и у скольких исправлена категория. */
    data class Imported(val added: Int, val fixed: Int)

    /** Импорт: добавляет новые записи, а у имеющихся чинит категорию старым
     *  «Прочее» и «Перевод», если новая подходит. */
    suspend fun import_(entries: List<Entry>): Imported {
        var added = 0
        var fixed = 0
        change { current ->
            val byId = current.filter { !it.deleted }.associateBy { it.id }
            val fresh = entries.filter { it.id !in byId }.map {
                it.copy(changedAt = Entry.nowIso(), dirty = true)
            }
            val fix = entries.mapNotNull { e ->
                val old = byId[e.id] ?: return@mapNotNull null
                // Maps the existing id to the imported category, and only when fixable allows it.
                if (fixable(old, e)) old.id to e.category else null
            }.toMap()
            added = fresh.size
            fixed = fix.size
            // Rows whose id is fresh, which can only be tombstones, are removed before the fresh
            // entries are appended. Example: current A(other) and deleted B; importing A(food), B
            // and C gives Imported(2, 1).
            current.filter { it.id !in fresh.map { f -> f.id }.toSet() }.map { old ->
                fix[old.id]?.let { old.copy(category = it, changedAt = Entry.nowIso(), dirty = true) } ?: old
            } + fresh
        }
        return Imported(added, fixed)
    }

    /** Заново прогоняет банковские правила разбора по записям из «Прочего» с заметкой.
     *  Что правила не разобрали, остаётся как было. */
    suspend fun recategorizeOther(): Int {
        var changed = 0
        change { current ->
            current.map { e ->
                if (e.deleted || e.category !in OTHER || e.note.isBlank()) return@map e
                // BankOp gets a signed amount: income stays positive and an expense of 500 becomes
                // -500.
                val income = e.kind == Kind.INCOME.key
                val cat = BankCategories.of(
                    BankOp(e.localDate, if (income) e.amountMinor else -e.amountMinor, e.currency, e.note),
                )
                // Спорные категории и свои переводы не присваиваются.
                if (cat in OTHER || cat in Categories.DISPUTED || cat in Categories.OWN_TRANSFERS) {
                    e
                } else {
                    changed++
                    e.copy(category = cat, changedAt = Entry.nowIso(), dirty = true)
                }
            }
        }
        return changed
    }

    /** Переносит выбранные записи в одну категорию — разом, не по одной. */
    suspend fun moveToCategory(ids: Set<String>, category: String): Int {
        var changed = 0
        change { current ->
            current.map { e ->
                if (e.id in ids && !e.deleted && e.category != category) {
                    changed++
                    e.copy(category = category, changedAt = Entry.nowIso(), dirty = true)
                } else e
            }
        }
        return changed
    }

    /**
     * Category keys treated as "Other" for both expense and income.
     */
    private val OTHER = setOf(Categories.OTHER, Categories.OTHER_INCOME)

    /** Категорию можно исправить: тот же вид, другая категория, и старая — «Прочее»
     *  при конкретной новой или перевод при своём переводе. */
    private fun fixable(old: Entry, e: Entry): Boolean =
        old.kind == e.kind && old.category != e.category &&
            (old.category in OTHER && e.category !in OTHER ||
                old.category in TRANSFERS && e.category in Categories.OWN_TRANSFERS)

    private val TRANSFERS = setOf(Categories.TRANSFER, Categories.TRANSFER_IN)

    /** Сколько записей импорт исправит по категории. */
    fun fixable(entries: List<Entry>): Int {
        val byId = _entries.value.filter { !it.deleted }.associateBy { it.id }
        return entries.count { e -> byId[e.id]?.let { fixable(it, e) } == true }
    }

    suspend fun delete(id: String) {
        // An unknown id changes nothing, yet the data is still saved and republished.
        change { entries ->
            entries.mapNotNull { e -> if (e.id == id) tombstone(e) else e }
        }
    }

    /** Удалить все записи категории разом — под одним мьютексом. */
    suspend fun deleteCategory(key: String): Int {
        var count = 0
        change { all ->
            all.mapNotNull { e ->
                if (e.deleted || e.category != key) e
                else { count++; tombstone(e) }
            }
        }
        return count
    }

    // Удалённая запись становится тумбстоуном, если синхронизация включена или профиль
    // уже синхронизировался; иначе она просто убирается.
    private fun tombstone(e: Entry): Entry? {
        val sync = (api.loggedIn && _syncOn.value) || data.lastSync.isNotEmpty()
        return if (sync) e.copy(changedAt = Entry.nowIso(), deleted = true, dirty = true) else null
    }

    suspend fun savePosition(position: Position, balanceMinor: Long?) = mutex.withLock {
        // Example: "  Card   main " becomes "Card main"; the result is capped at 40 characters.
        val pos = position.copy(name = position.name.trim().replace(Regex("\\s+"), " ").take(40),
            changedAt = Entry.nowIso(), deleted = false, dirty = true)
        // Записи счёта получают его тип.
        var entries = data.entries.map { e ->
            if (e.position == pos.id && e.account != pos.type) {
                e.copy(account = pos.type, changedAt = Entry.nowIso(), dirty = true)
            } else e
        }
        // Разницу между заданным балансом и посчитанным по записям закрывает
        // балансировочная запись: доход вверх, расход вниз.
        if (balanceMinor != null) {
            // Example: a target of 10000 with a computed 7500 gives an income entry of 2500 in
            // category "balance"; a target of 7000 gives an expense of 500.
            val diff = balanceMinor - balanceOf(pos.id, entries)
            if (diff != 0L) {
                val balance = Entry(
                    kind = if (diff > 0) Kind.INCOME.key else Kind.EXPENSE.key,
                    amountMinor = abs(diff), currency = Money.currency,
                    category = Categories.BALANCE, account = pos.type, position = pos.id)
                entries = entries + balance
            }
        }
        // Upsert of the position by id, reviving it if it was a tombstone.
        val all = data.positions.filter { it.id != pos.id } + pos
        data = data.copy(entries = entries, positions = all)
        withContext(Dispatchers.IO) { store.save(data) }
        publish()
    }

    suspend fun deletePosition(id: String) = mutex.withLock {
        // Balancing entries are tombstoned or dropped, while other entries are unbound with an
        // empty position and marked dirty.
        val entries = data.entries.mapNotNull { e ->
            if (e.position != id) return@mapNotNull e
            // Балансировочные записи удаляются, остальные отвязываются от счёта.
            if (e.category == Categories.BALANCE) tombstone(e)
            else e.copy(position = "", changedAt = Entry.nowIso(), dirty = true)
        }
        // Счёт становится тумбстоуном по тем же правилам, что и запись.
        fun mark(x: Position): Position? {
            val sync = (api.loggedIn && _syncOn.value) || data.lastSync.isNotEmpty()
            return if (sync) x.copy(changedAt = Entry.nowIso(), deleted = true, dirty = true) else null
        }
        val all = data.positions.mapNotNull { p -> if (p.id == id) mark(p) else p }
        data = data.copy(entries = entries, positions = all)
        withContext(Dispatchers.IO) { store.save(data) }
        publish()
    }

    /**
     * Counts only live entries of this position in Money.currency: incomes of 5000 and an expense
     * of 1200 give 3800.
     */
    private fun balanceOf(positionId: String, entries: List<Entry>): Long = entries
        .filter { !it.deleted && it.position == positionId && it.currency == Money.currency }
        .sumOf { if (it.isIncome) it.amountMinor else -it.amountMinor }

    /** Push → pull. Шлёт грязные записи и счета пачками по BATCH и сливает ответ
     *  сервера. Работает только при входе и разрешённой синхронизации. */
    suspend fun sync() {
        // Returns silently; a disabled sync is not an error.
        if (!api.loggedIn || !_syncOn.value) return
        // Сменился аккаунт — всё помечается грязным, а точка синхронизации сбрасывается.
        mutex.withLock {
            // An empty syncEmail means the profile was never synced, so no reset happens.
            if (data.syncEmail.isNotEmpty() && data.syncEmail != api.email) {
                // Marking everything dirty and clearing lastSync makes the next rounds push
                // everything and pull from the start.
                data = data.copy(
                    entries = data.entries.map { it.copy(dirty = true) },
                    positions = data.positions.map { it.copy(dirty = true) },
                    lastSync = "", syncEmail = api.email)
            }
        }
        while (true) {
            // The batch and since are taken together under the lock so the merge knows exactly
            // what was sent.
            val (batch, since) = mutex.withLock {
                data.entries.filter { it.dirty }.take(BATCH) to data.lastSync
            }
            val posBatch = mutex.withLock { data.positions.filter { it.dirty }.take(BATCH) }
            // If this throws, the loop exits before merging, so data and lastSync keep their
            // previous values.
            val out = api.sync(since, batch, posBatch)
            mutex.withLock {
                // Отклонённые сервером id передаются в слияние.
                val rej = out.rejected.toSet()
                val merged = SyncMerge.merge(data.entries, batch, out.items, rej)
                val pos = SyncMerge.mergePositions(data.positions, posBatch, out.positions, rej)
                // lastSync moves to the server time and becomes since for the next round.
                data = data.copy(entries = merged, positions = pos, lastSync = out.serverTime, syncEmail = api.email)
                withContext(Dispatchers.IO) { store.save(data) }
                publish()
            }
            // Only the entry batch size decides: with exactly 1000 dirty entries, at least one
            // more round runs.
            if (batch.size < BATCH) break   // неполная пачка — отправлять больше нечего
        }
    }

    /** Отвязка от учётки при выходе. Без wipe записи и счета учётки переходят гостю,
     *  с wipe — просто стираются. */
    suspend fun detachAccount(wipe: Boolean) = mutex.withLock {
        _syncOn.value = false   // синхронизация выключается до смены профиля
        withContext(Dispatchers.IO) {
            val acc = store.profile
            if (acc != "") {
                if (!wipe) {
                    // Built from the in-memory account data: live items only, all dirty, with no
                    // sync point.
                    val left = unlinked()
                    val guest = store.load("")
                    // The account items are appended after the guest's own items.
                    store.save("", guest.copy(
                        entries = guest.entries + left.entries,
                        positions = guest.positions + left.positions))
                }
                store.save(acc, LocalData())   // данные учётки стираются в любом случае
            }
            store.profile = ""
            // Loads the guest profile just selected.
            data = store.load()   // данные гостевого профиля
        }
        publish()
    }

    /** Забыть серверную копию: локальные записи и счета теряют точку синхронизации
     *  и снова помечаются грязными. */
    suspend fun forgetServerCopy() = mutex.withLock {
        // Tombstones are dropped and every other LocalData field takes its constructor default.
        data = unlinked()
        withContext(Dispatchers.IO) { store.save(data) }
        publish()
    }

    /** Сколько неудалённых записей ещё не ушло на сервер. */
    suspend fun unsyncedCount(): Int = mutex.withLock {
        // Tombstones waiting to be pushed are not counted.
        data.entries.count { it.dirty && !it.deleted }
    }

    private fun unlinked() = LocalData(
        entries = data.entries.filter { !it.deleted }.map { it.copy(dirty = true) },
        positions = data.positions.filter { !it.deleted }.map { it.copy(dirty = true) },
    )

    /** Синхронизация без исключения: ошибка API даёт false. */
    suspend fun trySync(): Boolean = try {
        sync()
        true
    } catch (e: ApiError) {
        false
    }

    /** Применить правку к текущим данным, сохранить, обновить поток — под мьютексом. */
    private suspend fun change(block: (List<Entry>) -> List<Entry>) = mutex.withLock {
        data = data.copy(entries = block(data.entries))
        withContext(Dispatchers.IO) { store.save(data) }
        publish()
    }

    /**
     * Builds both flows from data alone; the flows never hold tombstones.
     */
    private fun publish() {
        _entries.value = data.entries.filter { !it.deleted }.sortedWith(
            compareByDescending<Entry> { it.localDate }.thenByDescending { it.changedAt })
        _positions.value = data.positions.filter { !it.deleted }.sortedBy { it.name }
    }

    private companion object {
        const val BATCH = 1000   // наибольший размер одной отправки записей и счетов
    }
}
