/*
 * Creates one AppContainer when the process starts and exposes it read-only.
 */
package com.privinia.kopilca

import android.app.Application

/** Application-класс: держит DI-контейнер. */
class KopilkaApp : Application() {
    lateinit var container: AppContainer
        private set

    override fun onCreate() {
        super.onCreate()
        container = AppContainer(this)
    }
}
