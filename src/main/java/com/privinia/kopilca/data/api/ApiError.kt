/*
 * Defines the exception for API failures. It carries a code, a detail passed on as the exception
 * message, and a numeric status that defaults to 0.
 */
package com.privinia.kopilca.data.api

import com.privinia.kopilca.data.model.Lang

class ApiError(val code: String, val detail: String, val status: Int = 0) : Exception(detail) {
    companion object {
        // Сообщение подбираем под текущий язык (Lang.t).
        val NETWORK get() = Lang.t("Нет связи с сервером — проверьте интернет и попробуйте снова",
                                   "Can’t reach the server — check your internet and try again")
        /**
         * These are getters, so the text is rebuilt on each access and follows a later language
         * change.
         */
        val SERVER_FAILED get() = Lang.t("Сервер ответил с ошибкой — попробуйте позже",
                                         "The server returned an error — try again later")
    }
}
