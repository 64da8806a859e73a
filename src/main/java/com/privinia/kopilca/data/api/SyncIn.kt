/*
 * Serializable sync request carrying entries and positions with an optional since value; every
 * field has a default, so an empty object decodes.
 */
package com.privinia.kopilca.data.api

import com.privinia.kopilca.data.model.Entry
import com.privinia.kopilca.data.model.Position
import kotlinx.serialization.Serializable

@Serializable
data class SyncIn(
    val since: String? = null,
    val items: List<Entry> = emptyList(),
    val positions: List<Position> = emptyList(),
)
