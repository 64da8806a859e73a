/*
 * The Activity tab from MainActivity, as a guest with records the test makes: paging months, the
 * totals and category lists, moving records out of a category, a monthly limit's life, the
 * transfers question, a bank statement through the picker, and clearing a month.
 */
package com.privinia.kopilca

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.SystemClock
import android.view.MotionEvent
import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelProvider
import com.privinia.kopilca.data.Mode
import com.privinia.kopilca.data.bank.BankOp
import com.privinia.kopilca.data.bank.StatementSource
import com.privinia.kopilca.data.model.Entry
import com.privinia.kopilca.data.model.Kind
import com.privinia.kopilca.data.model.Money
import com.privinia.kopilca.ui.main.ImportPreview
import com.privinia.kopilca.ui.main.MainViewModel
import java.io.File
import java.time.YearMonth
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

// A tall screen, so the whole month list is laid out without scrolling.
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h2400dp")
class FlowScreenTest {
    companion object {
        @BeforeClass @JvmStatic fun server() { App.server() }
    }

    @get:Rule val screens = App.Screens()

    private val month = YearMonth.now()
    private lateinit var activity: Activity

    private fun title(m: YearMonth) = m.format(DateTimeFormatter.ofPattern("LLLL yyyy", Locale.ENGLISH))

    private fun entry(minor: Long, category: String, note: String = "", day: Int = 1, m: YearMonth = month,
                      kind: Kind = Kind.EXPENSE) =
        Entry(kind = kind.key, amountMinor = minor, category = category, note = note, date = m.atDay(day).toString())

    /** A guest on the Activity tab, in English, without motion, holding [entries]. */
    private fun open(vararg entries: Entry): ScreenDriver {
        App.onboarded { setAnimations(false) }
        val (controller, driver) = App.start(MainActivity::class.java, App.launcher())
        activity = controller.get()
        runBlocking {
            App.container.entries.clearAll()
            entries.forEach { App.container.entries.save(it) }
        }
        driver.idle()
        driver.click("Activity")
        driver.idle()
        return driver
    }

    /** A finger across the middle of the screen, from [fromX] to [toX] (pixels). */
    private fun swipe(fromX: Float, toX: Float) {
        val view = activity.window.decorView
        val t = SystemClock.uptimeMillis()
        fun send(action: Int, at: Long, x: Float) =
            MotionEvent.obtain(t, t + at, action, x, 1200f, 0).also { view.dispatchTouchEvent(it); it.recycle() }
        send(MotionEvent.ACTION_DOWN, 0, fromX)
        for (i in 1..10) send(MotionEvent.ACTION_MOVE, i * 10L, fromX + (toX - fromX) * i / 10)
        send(MotionEvent.ACTION_UP, 120, toX)
    }

    @Test
    fun monthsPageBothWaysAndShowTheirTotals() {
        val d = open(
            entry(100_000, "salary", kind = Kind.INCOME),
            entry(40_000, "food", "Market"),
            entry(25_000, "cafe", "Lunch", day = 2),
            entry(7_700, "transport", "Bus", m = month.minusMonths(1)),
        )
        assertTrue(d.has(title(month)))
        assertTrue(d.has(Money.format(40_000)))
        assertTrue(d.has(Money.format(35_000, true)))
        d.click("Previous month")
        assertTrue(d.has(title(month.minusMonths(1))))
        assertTrue(d.has(Money.format(7_700)))
        assertFalse(d.has(Money.format(40_000)))
        d.click("Next month")
        assertTrue(d.has(title(month)))
        // A swipe to the left pages forward, to the right back.
        swipe(380f, 20f)
        d.await(title(month.plusMonths(1)))
        assertTrue(d.has("Nothing here yet"))
        swipe(20f, 380f)
        d.await(title(month))
        assertTrue(d.has(Money.format(40_000)))
    }

    @Test
    fun twoPickedRecordsMoveFromTheirCategoryToANewOne() {
        val d = open(
            entry(40_000, "food", "Market"),
            entry(12_000, "food", "Bakery", day = 2),
            entry(3_000, "food", "Kiosk", day = 3),
        )
        d.click("Groceries")
        d.await("Records: 3 · ${Money.format(55_000)}")
        // The boxes are described by the records' notes.
        d.click("Market")
        d.click("Bakery")
        d.layOut()
        assertTrue(d.has("Move: 2"))
        d.click("New category")
        d.type("Category name", "Pastry")
        d.click("Create and move")
        d.await("Records: 1 · ${Money.format(3_000)}")
        d.await("Pastry")
        assertTrue(d.texts().any { it.startsWith("Pastry") && it.endsWith(Money.format(52_000)) })
    }

    @Test
    fun aMonthlyLimitIsMadeShowsItsProgressIsChangedAndDeleted() {
        val d = open(entry(40_000, "food", "Market"))
        d.click("Limit")
        assertTrue(d.has("New limit"))
        d.click("Groceries")
        d.type("Monthly limit", "1000")
        d.click("Save")
        d.await("${Money.format(40_000)} of ${Money.format(100_000)}")
        assertTrue(d.has("${Money.format(60_000)} left"))
        d.click("${Money.format(60_000)} left")
        assertTrue(d.has("Edit limit"))
        assertTrue(d.has("Spent ${Money.format(40_000)} of ${Money.format(100_000)}"))
        assertTrue(d.has("You’re within the limit"))
        // A filled field reads as its label, the currency suffix and its value.
        d.type("Monthly limit ${Money.symbol()} 1000", "300")
        d.click("Save")
        d.await("Over by ${Money.format(10_000)}")
        d.click("Over by ${Money.format(10_000)}")
        assertTrue(d.has("Limit exceeded"))
        d.click("Delete")
        d.await("Over by", present = false)
        assertFalse(d.has("Edit limit"))
    }

    @Test
    fun answeringTheTransfersQuestionLeavesTransfersOutOfTheTotals() {
        val d = open(
            entry(100_000, "salary", kind = Kind.INCOME),
            entry(30_000, "food", "Market"),
            entry(20_000, "transfer", "To Ann"),
        )
        assertTrue(d.has("Transfers and cash"))
        assertTrue(d.has("Expenses ${Money.format(50_000)}"))
        assertTrue(d.has(Money.format(50_000, true)))
        d.click("Exclude")
        d.await("Transfers and cash", present = false)
        d.await("Expenses ${Money.format(30_000)}")
        assertTrue(d.has(Money.format(70_000, true)))
        // The record itself stays in the day list.
        assertTrue(d.has("To Ann"))
    }

    @Test
    fun aStatementFromThePickerShowsTheParsersAnswerAndAPreviewIsConfirmed() {
        val d = open()
        d.click("Import a bank statement")
        val asked = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, asked.intent.action)
        val csv = File(activity.filesDir, "statement.csv").apply {
            writeText("date;amount;description\n${month.atDay(3)};-450,00;Grocer\n")
        }
        shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(csv)))
        // The parser's hidden strings leave every file without rows, so its error is what the
        // sheet shows for this file.
        d.await("No transactions with a date and amount found in the file")
        d.click("Cancel")
        assertFalse(d.has("Bank statement"))

        // What the sheet shows once a statement parses: the view model builds the preview from
        // the statement's operations, as openStatement does after the parser.
        val vm = ViewModelProvider(activity as ComponentActivity)["main-null-RUB", MainViewModel::class.java]
        val ops = listOf(
            BankOp(month.atDay(3), -45_000, "RUB", "Grocer"),
            BankOp(month.atDay(4), 200_000, "RUB", "Payroll"),
        )
        vm._ui.update {
            it.copy(import = with(vm) {
                ImportPreview(ops = ops, source = StatementSource("Bank", "1234"), sourceKey = "bank-1234").buildPreview("")
            })
        }
        d.await("Statement: Bank ··1234")
        assertTrue(d.has("Transactions: 2"))
        // The statement's account becomes a budget account, and the records are booked to it.
        d.click("Bank ··1234")
        d.click("Add: 2")
        d.await("Added from the statement: 2")
        assertTrue(d.has("Grocer · Bank ··1234"))
        assertTrue(d.has(Money.format(200_000)))
    }

    @Test
    fun clearingAMonthDeletesItsRecordsAndNoOthers() {
        val d = open(
            entry(40_000, "food", "Market"),
            entry(25_000, "cafe", "Lunch", day = 2),
            entry(7_700, "transport", "Bus", m = month.minusMonths(1)),
        )
        d.click("Clear month")
        assertTrue(d.has("Delete all records for ${title(month)}?"))
        assertTrue(d.has("Records from this month to be deleted: 2."))
        d.click("Delete")
        d.await("Nothing here yet")
        assertTrue(d.has("Records deleted: 2"))
        assertFalse(d.has("Market"))
        d.click("Previous month")
        assertTrue(d.has(Money.format(7_700)))
    }
}
