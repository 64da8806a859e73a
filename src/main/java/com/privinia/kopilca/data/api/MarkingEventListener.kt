/*
 * The event listener that every client shares: it marks [mark] connected once a call has
 * finished, so the app can tell whether the server was reached at all.
 */
package com.privinia.kopilca.data.api

import okhttp3.Call
import okhttp3.EventListener

object MarkingEventListener : EventListener() {
    val mark = ConnectionMark()

    override fun callEnd(call: Call) {
        mark.connected = true
    }
}
