/*
 * Merges a local list of entries or positions with the server's full reply. It runs in passes: it
 * records the sent versions, copies local items while marking matched sent versions clean,
 * overlays server items, then filters. Both public functions feed the same generic mergeBy,
 * supplying field accessors and a copy that clears dirty. Items keep local order, and items known
 * only to the server are appended in server order.
 */
package com.privinia.kopilca.data.local

import com.privinia.kopilca.data.model.Entry
import com.privinia.kopilca.data.model.Position
import java.time.OffsetDateTime

/**
 * Слияние локальной таблицы записей (или позиций) с полным ответом сервера.
 *
 * Локальная запись, отправленная в [sent] той же версии и не отвергнутая сервером, считается доставленной —
 * с неё снимается признак dirty. Серверная версия заменяет локальную, кроме случая, когда локальная
 * неотвергнутая правка грязная и новее серверной. Удалённые и уже доставленные записи в результат не попадают.
 */
object SyncMerge {

    fun merge(local: List<Entry>, sent: List<Entry>, fromServer: List<Entry>, rejected: Set<String>): List<Entry> =
        mergeBy(
            local = local,
            sent = sent,
            fromServer = fromServer,
            rejected = rejected,
            id = { it.id },
            changedAt = { it.changedAt },
            dirty = { it.dirty },
            deleted = { it.deleted },
            clean = { it.copy(dirty = false) }
        )

    /** Тот же обмен для позиций. */
    fun mergePositions(
        local: List<Position>,
        sent: List<Position>,
        fromServer: List<Position>,
        rejected: Set<String>
    ): List<Position> =
        mergeBy(
            local = local,
            sent = sent,
            fromServer = fromServer,
            rejected = rejected,
            id = { it.id },
            changedAt = { it.changedAt },
            dirty = { it.dirty },
            deleted = { it.deleted },
            clean = { it.copy(dirty = false) }
        )

    private fun <T> mergeBy(
        local: List<T>,
        sent: List<T>,
        fromServer: List<T>,
        rejected: Set<String>,
        id: (T) -> String,
        changedAt: (T) -> String,
        dirty: (T) -> Boolean,
        deleted: (T) -> Boolean,
        clean: (T) -> T
    ): List<T> {
        // Maps each id to the timestamp that was sent; if an id repeats in sent, the last one
        // wins.
        val sentStamp = HashMap<String, String>(sent.size.coerceAtLeast(16)).apply {
            for (s in sent) put(id(s), changedAt(s))
        }

        val map = LinkedHashMap<String, T>()
        // An item counts as delivered only if its changedAt string matches the sent one exactly.
        // An edit made after sending changes the stamp, so the item stays dirty.
        for (e in local) {
            // Сервер принял ровно эту версию → доставлена; отвергнутую не помечаем.
            map[id(e)] = if (sentStamp[id(e)] == changedAt(e) && id(e) !in rejected) clean(e) else e
        }
        // For a rejected id the server version always replaces the local one. Otherwise a dirty
        // local item survives only if it is strictly newer: local 10:05 against server 10:00 is
        // kept, while equal times give way to the server.
        for (e in fromServer) {
            val l = map[id(e)]
            // Локальная правка новее серверной — серверу её ещё не показали; не затираем.
            if (l != null && dirty(l) && id(e) !in rejected && newer(changedAt(l), changedAt(e))) continue
            map[id(e)] = clean(e)
        }
        // A deleted but still dirty item is kept as a pending deletion.
        return map.values.filterNot { deleted(it) && !dirty(it) }
    }

    /**
     * Compares offset date-time strings. If either fails to parse the result is false, so the
     * server version wins.
     */
    private fun newer(a: String, b: String): Boolean =
        runCatching { OffsetDateTime.parse(a).isAfter(OffsetDateTime.parse(b)) }.getOrDefault(false)
}
