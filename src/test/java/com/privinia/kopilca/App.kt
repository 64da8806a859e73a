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
    private var server: SyncServer? = null

    /** The stub server's base URL; started once per JVM and set as the app's server. */
    @Synchronized
    fun server(): String {
        AndroidKeyStoreStandIn.install()
        val s = server ?: SyncServer().also { server = it }
        if (System.getProperty(ServerUrl.PROPERTY) == null) System.setProperty(ServerUrl.PROPERTY, s.start(0))
        return System.getProperty(ServerUrl.PROPERTY)
    }

    val container: AppContainer get() = (RuntimeEnvironment.getApplication() as KopilkaApp).container

    /** The launcher's intent, or a shortcut's with [action]. */
    fun launcher(action: String? = null): Intent =
        if (action == null) Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            .setClassName(RuntimeEnvironment.getApplication(), MainActivity::class.java.name)
        else com.privinia.kopilca.widget.Actions.intent(RuntimeEnvironment.getApplication(), action)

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
        val controller = Robolectric.buildActivity(cls, intent).setup()
        return controller to ScreenDriver(controller.get()).also { it.idle(20) }
    }
}
