/*
 * Plain millisecond timeout settings: 30 seconds normal, 15 seconds connect.
 */
package com.privinia.kopilca.data.api

data class Timeouts(
    val normalMs: Long = 30_000,
    val connectMs: Long = 15_000,
)
