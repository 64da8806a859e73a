/*
 * Each call to create builds a new client from a single builder. Timeouts.normalMs sets both the
 * read and the write limit. Every client gets the same MarkingEventListener object.
 */
package com.privinia.kopilca.data.api

import java.util.concurrent.TimeUnit
import okhttp3.ConnectionSpec
import okhttp3.OkHttpClient

/**
 * Фабрика OkHttp-клиентов:
 * - [ConnectionSpec.RESTRICTED_TLS] (при `allowCleartext` — ещё и CLEARTEXT);
 * - редиректы и SSL-редиректы выключены;
 * - кэш HTTP выключен;
 * - таймауты из [Timeouts];
 * - [MarkingEventListener] как слушатель событий;
 * - [SafeLogInterceptor], только если передан `log`.
 */
object HttpClients {

    /**
     * Создаёт настроенный [OkHttpClient].
     *
     * @param timeouts таймауты соединения и обмена (см. [Timeouts]).
     * @param log приёмник строк лога для [SafeLogInterceptor]; без него перехватчик не добавляется.
     * @param allowCleartext разрешить нешифрованные соединения в дополнение к RESTRICTED_TLS.
     */
    fun create(
        timeouts: Timeouts = Timeouts(),
        log: ((String) -> Unit)? = null,
        allowCleartext: Boolean = false,
    ): OkHttpClient {
        // Because redirects are not followed, a 3xx response reaches the caller as it is. Setting
        // connectionSpecs replaces OkHttp's default list, so when allowCleartext is false a plain
        // http URL fails instead of connecting.
        val builder = OkHttpClient.Builder()
            .followRedirects(false)
            .followSslRedirects(false)
            .connectionSpecs(
                if (allowCleartext) listOf(ConnectionSpec.RESTRICTED_TLS, ConnectionSpec.CLEARTEXT)
                else listOf(ConnectionSpec.RESTRICTED_TLS),
            )
            .cache(null)
            .connectTimeout(timeouts.connectMs, TimeUnit.MILLISECONDS)
            .readTimeout(timeouts.normalMs, TimeUnit.MILLISECONDS)
            .writeTimeout(timeouts.normalMs, TimeUnit.MILLISECONDS)
            .eventListener(MarkingEventListener)

        // As an application interceptor, it sees the request before OkHttp adds its own transport
        // headers.
        if (log != null) builder.addInterceptor(SafeLogInterceptor(log))
        // A plain builder starts with its own connection pool, so clients from separate create
        // calls do not share connections.
        return builder.build()
    }
}
