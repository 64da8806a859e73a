/*
 * Test helper: starts the app the way its hosts do (the stub server and the Keystore stand-in
 * first, since the Application reads the server setting when it is created), then an activity
 * from an intent, and hands back a ScreenDriver over it; ends what a test started; builds the
 * app's client and repository as AppContainer does; waits for asynchronous state.
 */
package com.privinia.kopilca

import android.app.Activity
import android.content.Intent
import androidx.datastore.preferences.core.edit
import androidx.compose.ui.InternalComposeUiApi
import androidx.compose.ui.platform.InfiniteAnimationPolicy
import androidx.compose.ui.platform.WindowRecomposerFactory
import androidx.compose.ui.platform.WindowRecomposerPolicy
import androidx.compose.ui.platform.createLifecycleAwareWindowRecomposer
import com.privinia.kopilca.data.DataStorePrefs
import com.privinia.kopilca.data.EntriesRepository
import com.privinia.kopilca.data.Mode
import com.privinia.kopilca.data.api.HttpClients
import com.privinia.kopilca.data.api.KopilkaApi
import com.privinia.kopilca.data.api.ServerUrl
import com.privinia.kopilca.data.dataStore
import com.privinia.kopilca.data.local.KeystoreSealer
import com.privinia.kopilca.data.local.LocalStore
import com.privinia.kopilca.data.session.KeystoreRefreshTokenStore
import com.privinia.kopilca.data.session.RefreshTokenStore
import com.privinia.kopilca.stubs.AndroidKeyStoreStandIn
import com.privinia.kopilca.stubs.SyncServer
import java.io.File
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.runBlocking
import org.junit.rules.ExternalResource
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLooper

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

    /** A screen test's rule: when the test ends, passed or failed, its activities are destroyed and the app [settle]s. */
    class Screens : ExternalResource() {
        override fun after() {
            started.forEach { runCatching { it.pause().stop().destroy() } }
            started.clear()
            settle()
        }
    }

    /**
     * Once a test's scopes are cancelled, runs the main looper until nothing is due. Robolectric
     * drops what is still queued when the test ends, and what outlives the test would wait for it
     * for ever: Compose's main dispatcher for a dispatch it had posted (every later composition in
     * this JVM stalls), the one DataStore for a change it runs in its caller's context (every later
     * write hangs).
     */
    fun settle() {
        repeat(100) {
            ShadowLooper.idleMainLooper()
            if (ShadowLooper.shadowMainLooper().nextScheduledTaskTime.isZero) return
            ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS)
        }
    }

    /** Empty prefs, then as onboarding leaves them in English: a welcomed guest, or with [guest] false no mode yet; then [more]. */
    fun onboarded(guest: Boolean = true, more: suspend DataStorePrefs.() -> Unit = {}) = runBlocking {
        RuntimeEnvironment.getApplication().dataStore.edit { it.clear() }
        container.prefs.run {
            acceptTerms(1); setOnboarded(2); setLanguage("en")
            if (guest) { set(Mode.GUEST); setWelcomed("guest") }
            more()
        }
    }

    /** A client of the server set by [ServerUrl.PROPERTY], built as AppContainer builds its own. */
    fun api(device: String, tokens: RefreshTokenStore = KeystoreRefreshTokenStore(RuntimeEnvironment.getApplication())): KopilkaApi {
        val cleartext = ServerUrl.override != null
        return KopilkaApi(ServerUrl.normalize(ServerUrl.current, cleartext), HttpClients.create(allowCleartext = cleartext), tokens, device)
    }

    /** The entries of [dir], sealed and synced through [api], as AppContainer joins them. */
    fun repository(dir: File = RuntimeEnvironment.getApplication().filesDir, api: KopilkaApi = api("Android test")) =
        EntriesRepository(LocalStore(dir, KeystoreSealer()), api)

    /** Runs the main looper, background work going on meanwhile, until [done] holds; fails with [what] after [timeoutMs]. */
    fun until(what: () -> String = { "state did not arrive" }, timeoutMs: Long = 10_000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!done()) {
            check(System.currentTimeMillis() < end, what)
            ShadowLooper.idleMainLooper()
            Thread.sleep(10)
        }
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
        val controller = Robolectric.buildActivity(cls, intent).setup()
        started += controller
        return controller to ScreenDriver(controller.get()).also { it.idle(20) }
    }
}
