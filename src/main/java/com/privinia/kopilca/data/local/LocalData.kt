/*
 * Holds one profile's decrypted contents, serialized to JSON by LocalStore.
 */
package com.privinia.kopilca.data.local

import com.privinia.kopilca.data.model.Entry
import com.privinia.kopilca.data.model.Position
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Missing keys decode to these defaults, so an empty LocalData is also what LocalStore returns for
 * absent or unreadable files.
 */
@Serializable
data class LocalData(
    val entries: List<Entry> = emptyList(),
    val positions: List<Position> = emptyList(),
    @SerialName("last_sync") val lastSync: String = "",
    // Почта, привязанная к этим данным. Хранится в их же зашифрованном блобе.
    // Источник для хэш-профиля.
    @SerialName("sync_email") val syncEmail: String = "",
)
