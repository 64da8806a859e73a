/*
 * The README's start command: MainActivity from the launcher's intent (or a shortcut's, given
 * -Dstart.action=expense|income|statement|quick) under Robolectric, with the stub server and the
 * Keystore stand-in running; prints the texts on screen and writes target/start.png.
 * Surefire runs it only when named (-Dtest=StartApp).
 */
package com.privinia.kopilca

import java.io.File
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    companion object {
        @BeforeClass @JvmStatic fun server() { println("server: " + App.server()) }
    }

    @Test
    fun start() {
        val (_, screen) = App.start(MainActivity::class.java, App.launcher(System.getProperty("start.action")?.ifEmpty { null }))
        screen.idle(40)
        println("---- on screen ----\n" + screen.texts().joinToString("\n"))
        screen.png(File("target/start.png"))
        println("---- picture: target/start.png ----")
    }
}
