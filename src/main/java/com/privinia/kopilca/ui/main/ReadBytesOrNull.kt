package com.privinia.kopilca.ui.main

/**
 * Runs the given read and returns null instead of throwing when it fails.
 */
internal suspend fun readBytesOrNull(read: () -> ByteArray?): ByteArray? =
    try { read() } catch (_: Throwable) { null }
