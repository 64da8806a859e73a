/*
 * Logs one line a request: method, path and status with the time taken. Headers, query and
 * bodies are never logged, since they carry tokens, passwords and records.
 */
package com.privinia.kopilca.data.api

import okhttp3.Interceptor
import okhttp3.Response

class SafeLogInterceptor(private val log: (String) -> Unit) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val req = chain.request()
        val start = System.nanoTime()
        val res = chain.proceed(req)
        log("${req.method} ${req.url.encodedPath} -> ${res.code} (${(System.nanoTime() - start) / 1_000_000} ms)")
        return res
    }
}
