/*
 * Holds a named position as a serializable record with a random UUID id, a default type and a
 * change timestamp.
 */
package com.privinia.kopilca.data.model

import java.util.UUID
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A new instance starts not deleted and dirty, and its changedAt is stamped by Entry.nowIso when
 * it is built.
 */
@Serializable
data class Position(
    val id: String = UUID.randomUUID().toString(),
    val name: String,
    val type: String = "bank",
    @SerialName("changed_at") val changedAt: String = Entry.nowIso(),
    val deleted: Boolean = false,
    val dirty: Boolean = true,
)
