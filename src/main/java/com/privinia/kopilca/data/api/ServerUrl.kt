/*
 * Holds the default server address, which the kopilca.server system property can replace, and
 * checks a base URL typed by the user: normalize parses it with OkHttp, rejects credentials, query
 * and fragment, and accepts only https unless cleartext is allowed for a listed local host.
 */
package com.privinia.kopilca.data.api

import android.os.Build
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

/**
 * Адрес сервера по умолчанию и нормализация адреса, введённого пользователем
 * (10.0.2.2 – это хост-машина из эмулятора Android).
 */
object ServerUrl {

    /**
     * System property that points the app at another server, e.g. a local stand-in in tests:
     * `-Dkopilca.server=http://127.0.0.1:8080`. Read on each access, so tests can set it per run.
     */
    const val PROPERTY = "kopilca.server"

    /** The address set through [PROPERTY], or null to use the shipped one. */
    val override: String? get() = System.getProperty(PROPERTY)

    val current: String get() = override ?: "https://savings.example"

    /**
     * Хосты, которым разрешён обычный http — ТОЛЬКО эмулятор и localhost.
     */
    val CLEARTEXT_HOSTS = setOf("10.0.2.2", "127.0.0.1", "localhost")

    private fun isEmulator(): Boolean {
        val fp = (Build.FINGERPRINT ?: "") + " " +
            (Build.HARDWARE ?: "") + " " +
            (Build.PRODUCT ?: "")
        return listOf("generic", "emulator", "sdk_gphone", "ranchu", "goldfish", "emu64")
            .any { it in fp }
    }

    /**
     * @param allowCleartext разрешить plain http для хостов из [CLEARTEXT_HOSTS].
     * @return нормализованный https-URL или чистый http для эмулятора/localhost, без завершающих '/'.
     * @throws IllegalArgumentException некорректный URL, учётные данные, query/fragment или http без разрешения.
     */
    fun normalize(raw: String, allowCleartext: Boolean): String {
        // Whitespace is trimmed first; unparseable input, including any scheme other than http or
        // https, becomes IllegalArgumentException.
        val url = raw.trim().toHttpUrlOrNull() ?: throw IllegalArgumentException("not a URL")
        require(url.username.isEmpty() && url.password.isEmpty()) { "credentials in URL" }
        require(url.query == null && url.fragment == null) { "query or fragment in URL" }
        val isHttps = url.scheme == "https"
        val isHttpDebug = allowCleartext && url.host in CLEARTEXT_HOSTS
        require(isHttps || isHttpDebug) { "HTTPS required" }
        return url.toString().trimEnd('/')
    }
}
