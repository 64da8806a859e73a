/*
 * Test helper: starts the app the way its hosts do (the stub server and the Keystore stand-in
 * first, since the Application reads the server setting when it is created), then an activity
 * from an intent, and hands back a ScreenDriver over it.
 */
package com.privinia.kopilca

import android.app.Activity
import android.content.Intent
import androidx.compose.ui.InternalComposeUiApi
import androidx.compose.ui.platform.InfiniteAnimationPolicy
import androidx.compose.ui.platform.WindowRecomposerFactory
import androidx.compose.ui.platform.WindowRecomposerPolicy
import androidx.compose.ui.platform.createLifecycleAwareWindowRecomposer
import com.privinia.kopilca.data.api.ServerUrl
import com.privinia.kopilca.stubs.AndroidKeyStoreStandIn
import com.privinia.kopilca.stubs.SyncServer
import kotlinx.coroutines.awaitCancellation
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController

object App {
    private var url: String? = null

    /** The stub server's base URL; started once per test class loader and set as the app's server. */
    @Synchronized
    fun server(): String {
        AndroidKeyStoreStandIn.install()
        val u = url ?: SyncServer().start(0).also { url = it }
        System.setProperty(ServerUrl.PROPERTY, u)
        return u
    }

    val container: AppContainer get() = (RuntimeEnvironment.getApplication() as KopilkaApp).container

    /** The launcher's intent, or a shortcut's with [action]. */
    fun launcher(action: String? = null): Intent =
        if (action == null) Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            .setClassName(RuntimeEnvironment.getApplication(), MainActivity::class.java.name)
        else com.privinia.kopilca.widget.Actions.intent(RuntimeEnvironment.getApplication(), action)

    private val started = ArrayList<ActivityController<*>>()
    private var startedIn: Any? = null

    /** Ends the activities started so far; a test's @After may call it before the looper is reset. */
    fun finishStarted() {
        started.forEach { runCatching { it.pause().stop().destroy() } }
        started.clear()
    }

    /**
     * A popup (a dropdown menu) watches its anchor on every frame through an infinite-animation
     * loop, and Robolectric answers each frame request at once, so idling would never end; as in
     * Compose's own test rule, such loops wait instead.
     */
    @OptIn(InternalComposeUiApi::class)
    private val calmPopups = WindowRecomposerFactory { view ->
        view.createLifecycleAwareWindowRecomposer(object : InfiniteAnimationPolicy {
            override suspend fun <R> onInfiniteOperation(block: suspend () -> R): R = awaitCancellation()
        })
    }

    @OptIn(InternalComposeUiApi::class)
    fun <A : Activity> start(cls: Class<A>, intent: Intent): Pair<ActivityController<A>, ScreenDriver> {
        WindowRecomposerPolicy.setFactory(calmPopups)
        // An activity a previous test left running keeps the main looper busy for the next ones.
        if (startedIn !== RuntimeEnvironment.getApplication()) {
            finishStarted()
            startedIn = RuntimeEnvironment.getApplication()
        }
        val controller = Robolectric.buildActivity(cls, intent).setup()
        started += controller
        return controller to ScreenDriver(controller.get()).also { it.idle(20) }
    }
}
