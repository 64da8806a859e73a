package com.privinia.kopilca.data.api

import kotlinx.serialization.Serializable

/** Тело ответа с ошибкой. */
@Serializable
data class ErrorDto(val detail: String = "", val code: String = "")
