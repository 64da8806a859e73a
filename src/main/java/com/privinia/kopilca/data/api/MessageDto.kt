package com.privinia.kopilca.data.api

import kotlinx.serialization.Serializable

/** Типовое тело-сообщение. */
@Serializable
data class MessageDto(val message: String = "")
