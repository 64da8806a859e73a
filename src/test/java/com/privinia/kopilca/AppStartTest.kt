package com.privinia.kopilca

import android.content.Intent
import com.privinia.kopilca.stubs.AndroidKeyStoreStandIn
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStartTest {
    @Test
    fun launcherShowsOnboarding() {
        AndroidKeyStoreStandIn.install()
        val controller = Robolectric.buildActivity(MainActivity::class.java, Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup()
        val screen = ScreenDriver(controller.get())
        screen.idle(20)
        println("TEXTS: " + screen.texts())
        screen.png(java.io.File("target/start.png"))
        assertTrue(screen.texts().isNotEmpty())
    }
}
