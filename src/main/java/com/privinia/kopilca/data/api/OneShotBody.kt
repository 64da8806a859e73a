/*
 * Wraps a request body so that OkHttp sends it at most once: a failed attempt is not silently
 * replayed, KopilkaApi decides about retries itself.
 */
package com.privinia.kopilca.data.api

import okhttp3.MediaType
import okhttp3.RequestBody
import okio.BufferedSink

class OneShotBody(private val body: RequestBody) : RequestBody() {
    override fun contentType(): MediaType? = body.contentType()
    override fun contentLength(): Long = body.contentLength()
    override fun writeTo(sink: BufferedSink) = body.writeTo(sink)
    override fun isOneShot(): Boolean = true
}
