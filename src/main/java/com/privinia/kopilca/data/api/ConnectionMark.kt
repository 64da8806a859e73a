/*
 * The flag starts false, so nothing counts as connected until a sync sets it.
 */
package com.privinia.kopilca.data.api

import kotlin.jvm.Volatile

/** Отметка синка: `connected` — прошёл ли обмен с сервером.
 *  Volatile, так как значение пишется и читается из разных потоков. */
class ConnectionMark {
    @Volatile var connected: Boolean = false
}
