/*
 * The data jobs through the app's own classes, joined as AppContainer joins them: prefs, the
 * sealed local store behind EntriesRepository, suggestions and the sync merge.
 */
package com.privinia.kopilca.data

import android.app.Application
import com.privinia.kopilca.App
import androidx.datastore.preferences.core.edit
import org.robolectric.RuntimeEnvironment
import com.privinia.kopilca.data.bank.Suggestion
import com.privinia.kopilca.data.bank.SuggestionStore
import com.privinia.kopilca.data.local.KeystoreSealer
import com.privinia.kopilca.data.local.SyncMerge
import com.privinia.kopilca.data.model.Entry
import com.privinia.kopilca.stubs.AndroidKeyStoreStandIn
import java.io.File
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class DataLayerTest {
    private val context: Application = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() = runBlocking {
        AndroidKeyStoreStandIn.install()
        // the DataStore is one per process: start each test from empty prefs
        context.dataStore.edit { it.clear() }
        Unit
    }

    @Test
    fun syncConsentBelongsToOneAccount() = runBlocking {
        val prefs = DataStorePrefs(context)
        assertNull(prefs.syncConsent("a@b.c"))   // never asked
        prefs.setSyncConsent("a@b.c", true)
        assertEquals(true, prefs.syncConsent("a@b.c"))
        assertNull(prefs.syncConsent("other@b.c"))
    }

    @Test
    fun entriesAreSealedKeptAcrossReopenAndAdoptedFromGuest() = runBlocking {
        val guest = App.repository()
        guest.open(null)
        guest.save(Entry(id = "a", amountMinor = 500, category = "food"))
        guest.save(Entry(id = "b", amountMinor = 700, category = "cafe"))
        guest.delete("b")
        assertEquals(listOf("a"), guest.entries.value.map { it.id })
        // a guest has nothing to tell a server: the deleted entry is gone, not kept as a tombstone
        assertFalse(File(context.filesDir, "entries.dat").readText().contains("cafe"))

        val account = App.repository()
        account.open("me@example.org")
        assertEquals(1, account.guestCount())
        account.adoptGuest()
        assertEquals(listOf("a"), account.entries.value.map { it.id })
        assertTrue(account.entries.value.single().dirty)

        // reopened from the sealed file: the adopted entry is there, the guest profile is empty
        val again = App.repository()
        again.open("me@example.org")
        assertEquals(listOf("a"), again.entries.value.map { it.id })
        assertEquals(0, again.guestCount())
    }

    @Test
    fun suggestionsAddDoneAndLoad() {
        val store = SuggestionStore(context.filesDir, KeystoreSealer())
        val today = LocalDate.now()
        store.add(Suggestion("s1", today.toString(), -25000, merchant = "Shop"))
        store.add(Suggestion("s2", today.minusDays(1).toString(), -1000, merchant = "Cafe"))
        store.add(Suggestion("old", today.minusDays(90).toString(), -1000))   // past 60 days
        assertEquals(listOf("s1", "s2"), store.items.value.map { it.id })
        store.done("s1")
        store.add(Suggestion("s1", today.toString(), -25000))   // a handled one stays away
        assertEquals(listOf("s2"), store.items.value.map { it.id })

        // a new store over the same files reads the sealed state back when the model loads it
        val reread = SuggestionStore(context.filesDir, KeystoreSealer())
        reread.load()
        assertEquals(listOf("s2"), reread.items.value.map { it.id })
        reread.doneAll(listOf("s2"))
        assertTrue(reread.items.value.isEmpty())
    }

    @Test
    fun syncMergeKeepsNewerDirtyLocalAndTakesServerOtherwise() {
        val t0 = "2025-01-01T10:00:00Z"
        val t1 = "2025-01-01T10:05:00Z"
        val localNewer = Entry(id = "a", amountMinor = 2, category = "food", changedAt = t1, dirty = true)
        val localOlder = Entry(id = "b", amountMinor = 2, category = "food", changedAt = t0, dirty = true)
        val server = listOf(
            localNewer.copy(amountMinor = 1, changedAt = t0, dirty = false),
            localOlder.copy(amountMinor = 1, changedAt = t1, dirty = false),
            Entry(id = "c", amountMinor = 3, category = "cafe", changedAt = t0, dirty = false),
        )
        val merged = SyncMerge.merge(listOf(localNewer, localOlder), emptyList(), server, emptySet())
            .associateBy { it.id }
        assertEquals(2L, merged.getValue("a").amountMinor)
        assertTrue(merged.getValue("a").dirty)
        assertEquals(1L, merged.getValue("b").amountMinor)
        assertEquals(3L, merged.getValue("c").amountMinor)
        // a rejected id always takes the server's version
        val rejected = SyncMerge.merge(listOf(localNewer), listOf(localNewer), server.take(1), setOf("a"))
        assertEquals(1L, rejected.single().amountMinor)
    }
}
