/*
 * The Settings tab for a guest, driven from MainActivity: appearance choices that outlive a
 * restart, the category list, a recurring rule stopped and all data cleared.
 */
package com.privinia.kopilca

import androidx.core.view.WindowCompat
import com.privinia.kopilca.data.Mode
import com.privinia.kopilca.data.model.Entry
import com.privinia.kopilca.data.model.RecurringRule
import java.time.YearMonth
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
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * Every test starts as a guest with subcategories on (see guest()), launches MainActivity through
 * the launcher's intent and taps the Settings tab. The tests then check the screen texts through
 * the ScreenDriver and the stored state through App.container.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
// A tall screen, so the whole settings list is laid out at once.
@Config(qualifiers = "w400dp-h3000dp")
class SettingsTest {
    companion object {
        /**
         * Starts the stub server once for the whole class, before any test runs.
         */
        @BeforeClass @JvmStatic fun server() { App.server() }
    }

    @get:Rule val screens = App.Screens()

    /**
     * A getter rather than a stored value, so each read goes to whatever App.container holds at
     * the time of the call.
     */
    private val prefs get() = App.container.prefs

    /**
     * Runs before each test, so every test begins onboarded as a guest with subcategories switched
     * on.
     */
    @Before
    fun guest() = App.onboarded { setSubcategoriesOn(true) }

    /**
     * Returns the controller as well as the driver, so a test can drive the activity's lifecycle
     * (pause, stop, destroy) and read the live activity from it.
     */
    private fun settings(): Pair<ActivityController<MainActivity>, ScreenDriver> =
        App.start(MainActivity::class.java, App.launcher()).also { it.second.click("Settings") }

    /**
     * True when the status bars are set to the light appearance. The default theme gives true, and
     * after choosing Dark the test expects false.
     */
    private fun lightBars(activity: MainActivity) =
        WindowCompat.getInsetsController(activity.window, activity.window.decorView).isAppearanceLightStatusBars

    @Test
    fun appearanceChangesOutliveARestart() {
        val (first, d) = settings()
        assertTrue(lightBars(first.get()))
        d.click("Dark")
        assertFalse(lightBars(first.get()))
        d.toggle("Color-blind mode")
        d.toggle("Animations")
        d.click("Currency")
        d.click("$  US dollar")
        d.click("Save")
        d.click("Budget")
        // The texts on screen are the assertion message, so a failure shows what the Budget tab
        // displayed instead of "$0".
        assertTrue(d.texts().toString(), d.has("$0"))
        d.click("Settings")
        d.click("Русский")
        // With Russian chosen, the Russian heading is shown and the English "Appearance" no longer
        // is.
        assertTrue(d.has("Оформление"))
        assertFalse(d.has("Appearance"))

        // Takes the first activity through its full teardown before a second one starts.
        // Everything asserted afterwards must therefore come back from storage, not from memory.
        // The currency symbol also moves after the number, with a no-break space, once the
        // language is Russian.
        first.pause().stop().destroy()
        val (again, r) = App.start(MainActivity::class.java, App.launcher())
        assertFalse(lightBars(again.get()))
        assertTrue(r.has("0\u00a0$"))
        r.click("Настройки")
        assertTrue(r.isOn("Режим для дальтоников"))
        assertFalse(r.isOn("Анимации"))
    }

    @Test
    fun aCategoryIsCreatedRenamedHiddenAndRestored() {
        val (_, d) = settings()
        d.click("New")
        d.type("Category name", "Pets")
        d.click("Create")
        d.click("Pets")
        d.click("Rename category")
        // The rename field is found by its current content, "Pets", and replaced with "Dogs".
        d.type("Pets", "Dogs")
        d.click("Save")
        d.click("Done")
        assertFalse(d.has("Pets"))
        d.click("Dogs")
        d.click("Remove category")
        d.click("Remove")
        assertTrue(d.has("Category “Dogs” removed, records deleted: 0"))
        // Removing a category makes a "Removed" section appear, and restoring the category makes
        // it disappear again.
        assertTrue("Removed" in d.texts())
        d.click("Restore")
        assertFalse("Removed" in d.texts())
        assertFalse(d.has("Category “Dogs” removed"))
        assertTrue(d.has("Dogs"))
    }

    @Test
    fun aRecurringRuleIsStopped() {
        runBlocking {
            // 150_000 minor units in RUB, due on day 5, is shown below as "1,500 ₽" with a
            // no-break space. The rule is written to prefs before the screen opens, so Settings
            // lists it on first draw.
            val rule = RecurringRule("r1", "expense", 150_000, "RUB", "home", 5, YearMonth.now(), "a1", note = "Rent")
            prefs.setRecurring(setOf(RecurringRule.encode(rule)))
        }
        val (_, d) = settings()
        assertTrue(d.texts().toString(), d.has("Rent · 1,500\u00a0₽, day 5"))
        d.click("Stop repeating")
        assertFalse(d.has("Rent"))
        // Stopping the rule also empties the stored set in prefs, not just the list on screen.
        assertTrue(runBlocking { prefs.recurring.first() }.isEmpty())
    }

    @Test
    fun allDataIsCleared() {
        val (_, d) = settings()
        runBlocking { App.container.entries.save(Entry(amountMinor = 500, category = "food")) }
        // Counted after the save, so the expected "Records deleted" number holds whatever records
        // already existed.
        val n = App.container.entries.entries.value.size
        d.click("Delete all records")
        d.click("Delete")
        assertTrue(d.has("Records deleted: $n"))
        assertEquals(0, App.container.entries.entries.value.size)
    }
}
