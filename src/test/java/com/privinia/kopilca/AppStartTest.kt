/*
 * The app from its launcher entry, as a person uses it: onboarding, the sign-in screen, the guest
 * path, an account on the stub server with its two questions, a restart.
 */
package com.privinia.kopilca

import androidx.datastore.preferences.core.edit
import com.privinia.kopilca.data.Mode
import com.privinia.kopilca.data.ThemeMode
import com.privinia.kopilca.data.dataStore
import com.privinia.kopilca.data.model.Entry
import com.privinia.kopilca.data.session.KeystoreRefreshTokenStore
import com.privinia.kopilca.data.session.RefreshTokenStore
import com.privinia.kopilca.ui.Ru
import java.util.UUID
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h3000dp")   // a tall screen lays the whole settings list out
class AppStartTest {
    companion object {
        @BeforeClass @JvmStatic fun server() { App.server() }
    }

    @get:Rule val screens = App.Screens()

    private val app = RuntimeEnvironment.getApplication() as KopilkaApp
    private val prefs get() = app.container.prefs

    @Before
    fun clean() = runBlocking {
        app.dataStore.edit { it.clear() }
        prefs.setLanguage("en")
    }

    /** A new process: a fresh container over the same files and prefs. */
    private fun restartProcess() {
        KopilkaApp::class.java.getDeclaredField("container").apply { isAccessible = true }.set(app, AppContainer(app))
    }

    /** Signs up and in through the auth screen; the login tab shows the server's message between. */
    private fun signUpAndIn(s: ScreenDriver, email: String) {
        s.click(Ru.REGISTER)
        s.type(Ru.EMAIL, email)
        s.type(Ru.PASSWORD, "secret-1")
        s.type(Ru.PASSWORD_AGAIN, "secret-1")
        s.click(Ru.CREATE_ACCOUNT)
        s.await(Ru.FORGOT)   // back on the login tab, with the server's message
        assertTrue(s.texts().toString(), s.texts().any { it.contains(email) || it.contains("sign in", true) || it.contains("created", true) })
        s.type(Ru.PASSWORD, "secret-1")
        s.click(Ru.SIGN_IN, nth = 1)   // the button, not the tab
    }

    @Test
    fun onboardingToTheEndReachesSignIn() {
        val (_, s) = App.start(MainActivity::class.java, App.launcher())
        s.click(Ru.START)
        assertTrue(s.has(Ru.START))   // the terms are not accepted yet
        s.click("I accept the terms")
        s.click(Ru.START)
        s.click(Ru.THEME_DARK)
        s.click(Ru.NEXT)
        s.click(Ru.SUBCATEGORIES)
        s.click(Ru.NEXT)
        s.click(Ru.DONE)
        s.await(Ru.FORGOT)
        runBlocking {
            assertEquals(ThemeMode.DARK, prefs.theme.first())
            assertFalse(prefs.subcategoriesOn.first())   // on by default, switched off here
            assertEquals(2, prefs.onboarded())
        }
    }

    @Test
    fun guestSkipsSignInThenOpensItAndGoesBack() {
        App.onboarded(guest = false)
        val (_, s) = App.start(MainActivity::class.java, App.launcher())
        s.click(Ru.SKIP)
        // a guest not yet welcomed gets the offer first
        s.await(Ru.WELCOME_TITLE)
        s.click(Ru.WELCOME_LATER)
        s.await(Ru.BUDGET_TOTAL)
        assertEquals(Mode.GUEST, runBlocking { prefs.mode() })
        // a guest opens sign-in from the settings later and can go back
        s.click(Ru.SETTINGS)
        s.click(Ru.SIGN_IN)
        s.await(Ru.FORGOT)
        s.click(Ru.DONE)   // the button that stands where "Skip" was
        s.await(Ru.BUDGET)
        assertFalse(s.has(Ru.FORGOT))
    }

    @Test
    fun guestRecordsMoveIntoANewAccountAndReachTheServer() {
        App.onboarded(guest = false)
        val email = "u${UUID.randomUUID().toString().take(8)}@example.org"
        val (_, s) = App.start(MainActivity::class.java, App.launcher())
        s.click(Ru.SKIP)
        s.click(Ru.WELCOME_LATER)
        s.await(Ru.BUDGET_TOTAL)
        runBlocking { app.container.entries.save(Entry(id = "guest-1", amountMinor = 4200, category = "cafe")) }
        s.click(Ru.SETTINGS)
        s.click(Ru.SIGN_IN)
        signUpAndIn(s, email)
        s.await(Ru.ADOPT_TITLE)
        s.click(Ru.ADOPT_YES)
        s.await(Ru.SYNC_ASK_TITLE)
        s.click(Ru.SYNC_YES)
        s.idle(20)
        // another device of the account finds the moved record on the server
        val other = App.api("other")
        val items = runBlocking { other.login(email, "secret-1"); other.sync(null, emptyList()).items }
        assertEquals(listOf("guest-1"), items.map { it.id })

        // a restart restores the session without asking again
        restartProcess()
        val (_, again) = App.start(MainActivity::class.java, App.launcher())
        again.await(Ru.BUDGET_TOTAL)
        assertTrue(app.container.api.loggedIn)
        assertFalse(again.has(Ru.SYNC_ASK_TITLE))

        // a server that no longer knows the session ends it with a message
        runBlocking {
            val key = RefreshTokenStore.account(app.container.api.baseUrl, email)
            other.logout()
            KeystoreRefreshTokenStore(app).save(key, "stale-token")
        }
        restartProcess()
        val (_, ended) = App.start(MainActivity::class.java, App.launcher())
        ended.await(Ru.FORGOT)
        assertTrue(ended.has(Ru.SESSION_ENDED))
        assertEquals(Mode.GUEST, runBlocking { prefs.mode() })
    }
}
