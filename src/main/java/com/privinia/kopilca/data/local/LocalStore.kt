/*
 * Keeps each profile's LocalData in its own sealed JSON file under dir, chosen by the volatile
 * profile field or an explicit profile key. Loads fall back to empty data and rename unreadable
 * files aside with a .bad suffix, while saves write a temp file and rename it over the target.
 * migrateShared moves guest data that names an email into that email's hashed file.
 */
package com.privinia.kopilca.data.local

import java.io.File
import java.security.MessageDigest
import java.util.Locale
import kotlinx.serialization.json.Json

/**
 * Изолированные файлы по профилю:
 *  — гость: `entries.dat`            (профиль [GUEST])
 *  — аккаунт: `entries-<hash>.dat`   (хэш почты, см. [profileOf])
 */
class LocalStore(private val dir: File, private val sealer: Sealer) {
    /**
     * encodeDefaults also writes empty fields, and ignoreUnknownKeys lets reads skip keys this
     * model lacks.
     */
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }

    /** Активный профиль: [GUEST] или хэш почты из [profileOf]. */
    @Volatile var profile: String = GUEST

    private fun fileOf(p: String): File = File(dir, if (p == GUEST) FILE else "entries-$p.dat")

    // Читает/пишет активный профиль.
    fun load(): LocalData = load(profile)
    fun save(data: LocalData) = save(profile, data)

    fun exists(p: String): Boolean = fileOf(p).isFile

    @Synchronized
    fun load(p: String): LocalData {
        val file = fileOf(p)
        if (!file.isFile) return LocalData()
        // Any failure here, whether reading the file or opening it, becomes null.
        val plain = runCatching { sealer.open(file.readText()) }.getOrNull()
        if (plain == null) {
            file.renameTo(File(dir, "${file.name}.bad"))
            return LocalData()
        }
        return runCatching { json.decodeFromString(LocalData.serializer(), plain) }.getOrElse {
            file.renameTo(File(dir, "${file.name}.bad"))
            LocalData()
        }
    }

    @Synchronized
    fun save(p: String, data: LocalData) {
        dir.mkdirs()
        val file = fileOf(p)
        val tmp = File(dir, "${file.name}.tmp")
        tmp.writeText(sealer.seal(json.encodeToString(LocalData.serializer(), data)))
        // If renaming over the existing file fails, that file is deleted and the rename retried.
        if (!tmp.renameTo(file)) { file.delete(); tmp.renameTo(file) }
    }

    /**
     * Переносит данные с общего `entries.dat` в файл по хэшу почты (читает `syncEmail` из блоба),
     * если такого файла ещё нет, и затем очищает общий файл.
     */
    @Synchronized
    fun migrateShared() {
        val g = load(GUEST)
        if (g.syncEmail.isEmpty()) return
        val account = profileOf(g.syncEmail)
        // An existing account file wins, and the guest data is discarded either way.
        if (!exists(account)) save(account, g)
        save(GUEST, LocalData())
    }

    companion object {
        const val GUEST = ""
        private const val FILE = "entries.dat"

        /** Хэш почты для профиля: первые 12 байт SHA-256 от обрезанной почты в нижнем регистре, в hex. */
        fun profileOf(email: String): String {
            val d = MessageDigest.getInstance("SHA-256").digest(email.trim().lowercase(Locale.ROOT).toByteArray())
            // Twelve bytes give 24 hex characters, so files are named entries-<24 hex>.dat.
            return d.take(12).joinToString("") { "%02x".format(it) }
        }
    }
}
