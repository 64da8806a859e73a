/*
 * The Settings tab's account block for a signed-in user, driven from MainActivity against the
 * stub server: the server copy off (wiping it) and on again, sync now, signing out with an unsent
 * record, and deleting the account with a wrong then the right password.
 */
package com.privinia.kopilca

import com.privinia.kopilca.data.Mode
import com.privinia.kopilca.data.api.ApiError
import com.privinia.kopilca.data.model.Entry
import com.privinia.kopilca.data.session.RefreshTokenStore
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
// A tall screen, so the whole settings list is laid out at once.
@Config(qualifiers = "w400dp-h3000dp")
class SettingsAccountTest {
    companion object {
        @BeforeClass @JvmStatic fun server() { App.server() }
        const val PASSWORD = "secret"
    }

    @get:Rule val screens = App.Screens()

    private val email = "u${UUID.randomUUID().toString().take(8)}@example.org"
    /** Registers and signs in [email], with or without a server copy, and opens the Settings tab. */
    private fun signedIn(sync: Boolean): ScreenDriver {
        App.onboarded(guest = false) {
            App.container.api.register(email, PASSWORD, "")
            App.container.api.login(email, PASSWORD)
            set(Mode.ACCOUNT, email)
            setSyncConsent(email, sync)
        }
        val d = App.start(MainActivity::class.java, App.launcher()).second
        d.click("Settings")
        assertTrue(d.has(email))
        return d
    }

    /** Another client of the server, built as AppContainer builds one, keeping its token to itself. */
    private fun probe() = App.api("Android probe", object : RefreshTokenStore {
        override fun load(account: String): String? = null
        override fun save(account: String, refreshToken: String) = true
        override fun delete(account: String) {}
    })

    /** Live records the server holds for [email]. */
    private fun onServer(): Int = runBlocking {
        val api = probe()
        api.login(email, PASSWORD)
        api.sync(null, emptyList()).items.count { !it.deleted }
    }

    private fun record() = runBlocking { App.container.entries.save(Entry(amountMinor = 500, category = "food")) }

    @Test
    fun serverCopyOffWithWipeOnAgainAndSyncNow() {
        val d = signedIn(sync = true)
        record()
        d.click("Sync now")
        d.await("Server copy updated")
        assertEquals(1, onServer())

        d.toggle("Server copy")
        d.toggle("Erase what’s already on the server")
        d.click("Turn off")
        d.await("Off: records are only on this phone.")
        assertEquals(0, onServer())
        assertFalse(d.has("Sync now"))

        d.toggle("Server copy")
        d.await("Records are sent to the Kopilka server.")
        App.until({ d.texts().toString() }) { onServer() == 1 }
    }

    @Test
    fun signingOutWarnsOfAnUnsentRecord() {
        val d = signedIn(sync = false)
        record()
        d.click("Sign out")
        d.await("Not yet sent to the server: 1.")
        d.click("Sign out", 1)
        d.await("You’re not signed in")
        assertFalse(App.container.api.loggedIn)
    }

    @Test
    fun deletingTheAccountNeedsTheRightPassword() {
        val d = signedIn(sync = true)
        record()
        d.click("Delete account")
        d.type("Password", "wrong")
        d.click("Delete account", 1)
        d.await("Wrong password")
        assertTrue(d.has("Delete account?"))

        d.type("Password", PASSWORD)
        d.toggle("Also erase records from this phone")
        d.click("Delete account", 1)
        d.await("You’re not signed in")
        assertTrue(App.container.entries.entries.value.isEmpty())
        val refused = try { runBlocking { probe().login(email, PASSWORD) }; null } catch (e: ApiError) { e }
        assertEquals(401, refused?.status)
    }
}
