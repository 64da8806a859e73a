/*
 * The main screen's jobs through MainViewModel over a real EntriesRepository, DataStorePrefs and
 * SuggestionStore: entries, quick text, repeats, goals, moves and suggestions. viewModelScope runs
 * on the main looper, so each step idles it until the state it waits for arrives.
 */
package com.privinia.kopilca.ui.main

import android.app.Application
import androidx.datastore.preferences.core.edit
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.privinia.kopilca.App
import com.privinia.kopilca.data.DataStorePrefs
import com.privinia.kopilca.data.EntriesRepository
import com.privinia.kopilca.data.bank.Suggestion
import com.privinia.kopilca.data.bank.SuggestionStore
import com.privinia.kopilca.data.dataStore
import com.privinia.kopilca.data.local.KeystoreSealer
import com.privinia.kopilca.data.model.Categories
import com.privinia.kopilca.data.model.Entry
import com.privinia.kopilca.data.model.GoalState
import com.privinia.kopilca.data.model.Kind
import com.privinia.kopilca.data.model.LearnedCategories
import com.privinia.kopilca.data.model.QuickEntryParser
import com.privinia.kopilca.data.model.RepeatPeriod
import com.privinia.kopilca.stubs.AndroidKeyStoreStandIn
import com.privinia.kopilca.ui.Ru
import java.time.LocalDate
import java.time.YearMonth
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/**
 * Each test builds one or more MainViewModels over the repository and prefs made in setUp, changes
 * state through the model or the repository, and then spins the main looper with App.until until
 * the model's flows show the result.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class MainViewModelTest {
    private val context: Application = RuntimeEnvironment.getApplication()
    /**
     * Holds every model made by model(). Clearing it cancels their viewModelScopes, which lets a
     * test end a model partway through.
     */
    private val store = ViewModelStore()
    /**
     * Set again in setUp before each test, as a guest repository (opened with a null account).
     */
    private lateinit var repo: EntriesRepository
    private lateinit var prefs: DataStorePrefs
    /**
     * Gives each model a fresh key, "vm0", "vm1" and so on, so model() never returns an earlier
     * instance from the store.
     */
    private var made = 0

    @Before
    fun setUp() = runBlocking {
        // Installed before the repository is built, because the repository seals its files through
        // the Keystore.
        AndroidKeyStoreStandIn.install()
        context.dataStore.edit { it.clear() }
        // globals the models fill from prefs: start each test from what empty prefs give
        Categories.custom = emptyList()
        Categories.subsOn = false
        LearnedCategories.map = emptyMap()
        repo = App.repository()
        repo.open(null)
        prefs = DataStorePrefs(context)
    }

    /** Cancels every model's viewModelScope, as leaving the screen does, and lets the app settle. */
    @After
    fun tearDown() {
        store.clear()
        App.settle()
    }

    /**
     * The factory passes null as the second constructor argument and the given SuggestionStore, or
     * null, as the third.
     */
    private fun model(suggestions: SuggestionStore? = null): MainViewModel =
        ViewModelProvider.create(store, viewModelFactory {
            initializer { MainViewModel(repo, null, suggestions, prefs) }
        })["vm${made++}", MainViewModel::class]

    /**
     * Runs [block] off the main thread while the main looper keeps turning: a model coroutine may
     * hold the repository's lock until the looper resumes it, so blocking the main thread on the
     * repository could wait forever.
     */
    private fun <T> off(block: suspend () -> T): T {
        val job = CoroutineScope(Dispatchers.IO).async { block() }
        // App.until keeps turning the main looper while the IO job runs, so a model coroutine that
        // holds the repository's lock can finish and release it.
        App.until { job.isCompleted }
        // The job has already completed here, so await returns at once, or rethrows the exception
        // if block failed.
        return runBlocking { job.await() }
    }

    /**
     * Goes through the same steps as the entry sheet: open a new expense form for the date, fill
     * in its fields, then invoke the sheet's save action.
     */
    private fun MainViewModel.add(amount: String, category: String, date: LocalDate = LocalDate.now(), note: String = "") {
        newEntry(Kind.EXPENSE, date)
        form { it.copy(amount = amount, category = category, note = note) }
        EntrySheetSaveForm(this)()
    }

    @Test
    fun entryIsAddedEditedDeletedAndRestored() {
        val vm = model()
        vm.add("250", "cafe", note = "coffee")
        // Both flows are awaited because the day-grouped view is derived separately from the raw
        // entries and may lag behind them.
        App.until { vm.entries.value.size == 1 && vm.view.value.days.size == 1 }
        val added = vm.entries.value.single()
        // Amounts are kept in minor units: "250" is 25000.
        assertEquals(25000L, added.amountMinor)

        vm.edit(added)
        assertEquals("250", vm.ui.value.form?.amount)
        // A comma works as the decimal separator: "300,50" becomes 30050 minor units.
        vm.form { it.copy(amount = "300,50") }
        EntrySheetSaveForm(vm)()
        App.until { vm.entries.value.single().amountMinor == 30050L }
        // The id is unchanged, so the edit replaced the entry rather than adding a new one.
        assertEquals(added.id, vm.entries.value.single().id)
        assertTrue(vm.recurring.value.isEmpty())   // an edit without a repeat adds no rule

        vm.edit(vm.entries.value.single())
        EntrySheetDeleteEditing(vm)()
        App.until { vm.entries.value.isEmpty() }
        // Deleting shows the DELETED snack. undoDelete brings the entry back and clears the
        // pending undo.
        assertEquals(Ru.DELETED, vm.ui.value.snack)
        vm.undoDelete()
        App.until { vm.entries.value.size == 1 }
        assertNull(vm.ui.value.undo)
    }

    @Test
    fun quickTextOfTwoLinesGivesTwoDraftsAndSavesThem() {
        val vm = model()
        vm.openQuick()
        // The first line has no known category and becomes "other" with "taxi" as its note. The
        // leading "+" makes the second line income; "salary" sets its category and "yesterday"
        // moves its date back one day.
        vm.quickText("taxi 450\n+5000 salary yesterday")
        vm.parseQuick()
        val drafts = vm.ui.value.quick!!.drafts
        assertEquals(listOf("450", "5000"), drafts.map { it.amount })
        assertEquals(listOf(Kind.EXPENSE, Kind.INCOME), drafts.map { it.kind })
        assertEquals(listOf("other", "salary"), drafts.map { it.category })
        assertEquals(LocalDate.now().minusDays(1), drafts[1].date)
        assertEquals("taxi", drafts[0].note)

        vm.saveDrafts()
        App.until { vm.entries.value.size == 2 }
        assertNull(vm.ui.value.quick)
        // The notice is the QUICK_ADDED template with {0} replaced by the number of drafts saved.
        assertEquals(Ru.QUICK_ADDED.replace("{0}", "2"), vm.ui.value.notice)
        // commas inside a number stay its decimals; a comma between records splits them
        val many = QuickEntryParser.parseMany("кофе 250,50 вчера, такси 4")
        // "250,50" becomes 25050 and "4" becomes 400.
        assertEquals(listOf(25050L, 400L), many.map { it.amountMinor })
        assertEquals(LocalDate.now().minusDays(1), many[0].date)
    }

    @Test
    fun monthlyRepeatMakesARuleWhoseDueEntryAppearsOnTheNextStart() {
        val first = model()
        // The entry is dated the first day of last month and set to repeat monthly on day 1.
        // Saving it creates one rule, anchored to the saved entry's id.
        first.newEntry(Kind.EXPENSE, YearMonth.now().minusMonths(1).atDay(1))
        first.form { it.copy(amount = "990", category = "home", repeat = RepeatPeriod.MONTH.key, repeatDay = 1) }
        EntrySheetSaveForm(first)()
        App.until { first.recurring.value.size == 1 && first.entries.value.isNotEmpty() }
        val rule = first.recurring.value.single()
        assertEquals(RepeatPeriod.MONTH, rule.period)
        assertEquals(first.entries.value.last().id, rule.anchorId)
        assertEquals(1, off { prefs.recurring.first() }.size)

        // the first model produced this month's entry at once; drop it, end that model and start again
        val due = rule.occurrenceId(YearMonth.now())
        App.until { first.entries.value.any { it.id == due } }
        // The first model is cancelled before the delete, so only the new model can make the entry
        // again.
        store.clear()
        off { repo.delete(due) }
        assertTrue(repo.entries.value.none { it.id == due })
        val next = model()
        App.until { next.entries.value.any { it.id == due } }
        val made = next.entries.value.single { it.id == due }
        // "990" entered in the form becomes 99000 minor units, dated the first day of this month.
        assertEquals(99000L, made.amountMinor)
        assertEquals(YearMonth.now().atDay(1).toString(), made.date)
    }

    @Test
    fun goalsShowWhatWasSpentThisMonth() {
        val vm = model()
        // Turning subcategories on adds custom categories such as c_food_dairy. The test waits for
        // it, since the food goal below counts it.
        vm.setSubsOn(true)
        App.until { vm.customCategories.value.any { it.key == "c_food_dairy" } }
        vm.newGoal()
        vm.goalForm { it.copy(amount = "1000") }
        vm.saveGoal()
        App.until { vm.goals.value.size == 1 }
        vm.newGoal()
        // The first goal was saved without a key and became "all". A second new goal then starts
        // with an empty key.
        assertEquals("", vm.ui.value.goal?.key)   // "all" is taken: pick a category
        vm.goalForm { it.copy(key = "food", amount = "500") }
        vm.saveGoal()
        App.until { vm.goals.value.size == 2 }

        off {
            repo.save(Entry(amountMinor = 30000, category = "food"))
            repo.save(Entry(amountMinor = 18000, category = "c_food_dairy"))
            repo.save(Entry(amountMinor = 20000, category = "cafe"))
            repo.save(Entry(amountMinor = 99999, category = Categories.OWN_TRANSFER))   // not counted
            repo.save(Entry(kind = Kind.INCOME.key, amountMinor = 500000, category = "salary"))
            repo.save(Entry(amountMinor = 10000, category = "food", date = LocalDate.now().minusMonths(1).toString()))
        }
        // "all" counts 30000 + 18000 + 20000 = 68000: the transfer, the income and last month's
        // entry are left out. "food" counts 30000 + 18000 = 48000, since the dairy subcategory
        // goes to its parent. The two together make 116000.
        App.until { vm.goalProgress.value.sumOf { it.spentMinor } == 68000L + 48000L }
        val (all, food) = vm.goalProgress.value
        assertEquals("all", all.goal.key)
        assertEquals(68000L, all.spentMinor)
        assertEquals(48000L, food.spentMinor)
        // Against 100000 (from "1000") the 68000 spent is OK. Against 50000 (from "500") the 48000
        // spent is CLOSE.
        assertEquals(GoalState.OK, all.state)
        assertEquals(GoalState.CLOSE, food.state)
    }

    @Test
    fun similarEntriesMoveWithTheEditedOne() {
        val vm = model()
        off {
            // a merchant no bank rule knows: only the edit below can teach its category
            repo.save(Entry(id = "a", amountMinor = 10000, category = "other", note = "Corner kiosk 12"))
            repo.save(Entry(id = "b", amountMinor = 20000, category = "other", note = "CORNER kiosk 7"))
        }
        App.until { vm.entries.value.size == 2 }
        vm.edit(vm.entries.value.first { it.id == "a" })
        vm.form { it.copy(category = "food") }
        EntrySheetSaveForm(vm)()
        // Entry b is offered even though its note differs in letter case and in the number at the
        // end.
        assertEquals(setOf("b"), vm.ui.value.similar?.ids)
        // Accepting the move recategorizes b as food. The offer is cleared once the notice
        // appears.
        vm.moveSimilar(true)
        // the notice follows the move
        App.until { vm.entries.value.all { it.category == "food" } && vm.ui.value.notice.isNotEmpty() }
        assertNull(vm.ui.value.similar)
    }

    @Test
    fun suggestionIsAcceptedOrDismissed() {
        val suggestions = SuggestionStore(context.filesDir, KeystoreSealer())
        val today = LocalDate.now().toString()
        // A negative amount is spending: accepting s1 below gives an expense of 25000 that keeps
        // the id "s1".
        suggestions.add(Suggestion("s1", today, -25000, merchant = "Shop"))
        suggestions.add(Suggestion("s2", today, -1000, merchant = "Cafe"))
        val vm = model(suggestions)
        App.until { vm.suggestions.value.size == 2 }
        // Sorted by id, so the two values destructure as s1 and s2 by name.
        val (s1, s2) = vm.suggestions.value.sortedBy { it.id }

        vm.acceptSuggestion(s1)
        App.until { vm.suggestions.value.map { it.id } == listOf("s2") && vm.entries.value.isNotEmpty() }
        val e = vm.entries.value.single()
        assertEquals("s1", e.id)
        assertEquals(25000L, e.amountMinor)
        assertEquals(Kind.EXPENSE.key, e.kind)

        vm.dismissSuggestion(s2)
        App.until { vm.suggestions.value.isEmpty() }
        // Dismissing s2 removes the suggestion without adding an entry.
        assertEquals(listOf("s1"), vm.entries.value.map { it.id })
    }
}
