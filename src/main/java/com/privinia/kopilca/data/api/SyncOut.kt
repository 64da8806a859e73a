/*
 * Serializable sync response returning server time, entries, positions and a list of rejected
 * strings.
 */
package com.privinia.kopilca.data.api

import com.privinia.kopilca.data.model.Entry
import com.privinia.kopilca.data.model.Position
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class SyncOut(
    @SerialName("server_time") val serverTime: String,
    val items: List<Entry> = emptyList(),
    val positions: List<Position> = emptyList(),
    val rejected: List<String> = emptyList(),
)
