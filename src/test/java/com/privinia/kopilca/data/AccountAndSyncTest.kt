/*
 * The account and sync jobs through the app's own KopilkaApi and EntriesRepository, against the
 * stand-in server from stubs/ on a free local port that the kopilca.server property points at.
 */
package com.privinia.kopilca.data

import android.app.Application
import com.privinia.kopilca.App
import com.privinia.kopilca.data.api.ApiError
import com.privinia.kopilca.data.api.KopilkaApi
import com.privinia.kopilca.data.api.ServerUrl
import com.privinia.kopilca.data.model.Entry
import com.privinia.kopilca.data.model.Position
import com.privinia.kopilca.data.session.KeystoreRefreshTokenStore
import com.privinia.kopilca.data.session.RefreshTokenStore
import com.privinia.kopilca.stubs.AndroidKeyStoreStandIn
import com.privinia.kopilca.stubs.SyncServer
import java.io.File
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AccountAndSyncTest {
    private val context: Application = RuntimeEnvironment.getApplication()

    // Access tokens die after a second, so a test that waits longer takes the refresh path.
    private val server = SyncServer(accessTtl = Duration.ofSeconds(1))

    @Before
    fun setUp() = runBlocking {
        AndroidKeyStoreStandIn.install()
        System.setProperty(ServerUrl.PROPERTY, server.start())
        Device("setup").api.register(EMAIL, PASSWORD, "Ann")
        Unit
    }

    @After
    fun tearDown() {
        server.stop()
        System.clearProperty(ServerUrl.PROPERTY)
    }

    /**
     * One device: the client and repository wired as AppContainer wires them, with its own files so
     * two devices don't share local data (one AppContainer would give both the app's files).
     */
    private inner class Device(name: String) {
        val api = App.api("Android $name")
        val repo = App.repository(File(context.filesDir, name), api)
    }

    /** A device signed in to the test account with sync on. */
    private suspend fun signedIn(name: String) = Device(name).apply {
        api.login(EMAIL, PASSWORD)
        repo.open(EMAIL)
        repo.allowSync(true)
    }

    private fun storedToken(api: KopilkaApi) =
        KeystoreRefreshTokenStore(context).load(RefreshTokenStore.account(api.baseUrl, EMAIL))

    private suspend fun failure(block: suspend () -> Unit): ApiError =
        try {
            block()
            throw AssertionError("expected an ApiError")
        } catch (e: ApiError) {
            e
        }

    // -- Account

    @Test
    fun registerThenLogin() = runBlocking {
        val api = Device("phone").api
        assertTrue(api.register("bob@example.org", "pass1", "Bob").isNotBlank())
        val taken = failure { api.register(EMAIL, "other", "") }
        assertEquals(409, taken.status)
        assertEquals("An account with this email already exists", taken.detail)
        val user = api.login("bob@example.org", "pass1")
        assertEquals("bob@example.org", user.email)
        assertEquals("Bob", user.name)
        assertTrue(api.loggedIn)
    }

    @Test
    fun wrongPasswordIsRefused() = runBlocking {
        val api = Device("phone").api
        val e = failure { api.login(EMAIL, "wrong") }
        assertEquals(401, e.status)
        assertEquals("Wrong email or password", e.detail)
        assertFalse(api.loggedIn)
    }

    @Test
    fun forgotPasswordAnswersWithAMessage() = runBlocking {
        assertTrue(Device("phone").api.forgotPassword(EMAIL).isNotBlank())
    }

    @Test
    fun expiredAccessTokenIsRefreshedAndSessionRestored() = runBlocking {
        val phone = signedIn("phone")
        val token = storedToken(phone.api)
        Thread.sleep(1_200)
        // the call gets a 401, refreshes (a new refresh token is stored) and is retried
        assertEquals(0, phone.api.deleteServerEntries())
        assertNotEquals(token, storedToken(phone.api))
        // after a restart only the stored refresh token is left
        val restarted = Device("phone")
        assertTrue(restarted.api.restore(EMAIL))
        assertEquals(0, restarted.api.deleteServerEntries())
    }

    @Test
    fun afterLogoutTheRefreshTokenIsRefused() = runBlocking {
        val phone = signedIn("phone")
        val token = storedToken(phone.api)!!
        phone.api.logout()
        assertNull(storedToken(phone.api))
        // the token put back, as if the device had kept it: the server has forgotten it
        KeystoreRefreshTokenStore(context).save(RefreshTokenStore.account(phone.api.baseUrl, EMAIL), token)
        assertFalse(Device("phone").api.restore(EMAIL))
    }

    // -- Sync

    @Test
    fun twoDevicesShareAnEntryItsEditAndItsDeletion() = runBlocking {
        val phone = signedIn("phone")
        val tablet = signedIn("tablet")
        phone.repo.save(Entry(id = "e1", amountMinor = 500, category = "food"))
        phone.repo.savePosition(Position(id = "p1", name = "Card"), null)
        phone.repo.sync()
        tablet.repo.sync()
        assertEquals(500L, tablet.repo.entries.value.single().amountMinor)
        assertEquals("Card", tablet.repo.positions.value.single().name)

        tablet.repo.save(tablet.repo.entries.value.single().copy(amountMinor = 700))
        tablet.repo.sync()
        phone.repo.sync()
        assertEquals(700L, phone.repo.entries.value.single().amountMinor)

        phone.repo.delete("e1")
        phone.repo.sync()
        tablet.repo.sync()
        assertTrue(tablet.repo.entries.value.isEmpty())
    }

    @Test
    fun wipedServerCopyReachesNoOtherDevice() = runBlocking {
        val phone = signedIn("phone")
        phone.repo.save(Entry(amountMinor = 500, category = "food"))
        phone.repo.sync()
        assertEquals(1, phone.api.deleteServerEntries())
        val tablet = signedIn("tablet")
        tablet.repo.sync()
        assertTrue(tablet.repo.entries.value.isEmpty())
    }

    private companion object {
        const val EMAIL = "ann@example.org"
        const val PASSWORD = "secret"
    }
}
