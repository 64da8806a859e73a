/*
 * Serializable body reporting a deleted count, which reads as 0 when the field is absent.
 */
package com.privinia.kopilca.data.api

import kotlinx.serialization.Serializable

@Serializable data class DeletedDto(val deleted: Int = 0)
