/*
 * The entry points outside the main screen, each run in its Robolectric host: the home-screen
 * widget and the quick-entry activity it starts, the launcher shortcuts, the bank-notification
 * listener and voice input in the quick sheet.
 */
package com.privinia.kopilca

import android.Manifest
import android.app.Notification
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import android.os.Process
import android.service.notification.StatusBarNotification
import android.speech.SpeechRecognizer
import android.widget.TextView
import com.privinia.kopilca.data.model.Entry
import com.privinia.kopilca.data.model.Kind
import com.privinia.kopilca.data.model.Money
import com.privinia.kopilca.ui.Ru
import com.privinia.kopilca.widget.Actions
import com.privinia.kopilca.widget.KopilkaWidget
import java.time.Duration
import java.time.LocalDate
import java.time.YearMonth
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowSpeechRecognizer
import org.xmlpull.v1.XmlPullParser

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
// A phone tall enough for the calendar to show the chosen day's entries below its grid.
@Config(qualifiers = "w411dp-h891dp")
class EntryPointsTest {
    companion object {
        @BeforeClass @JvmStatic
        fun server() { App.server() }
    }

    @get:Rule val screens = App.Screens()

    private val app get() = RuntimeEnvironment.getApplication()

    /** A guest who has been welcomed, so the app opens straight to the main screen. */
    @Before
    fun guest() = App.onboarded()

    @Test
    fun widgetShowsTheMonthAndItsButtonSavesAnExpenseTheMainScreenLists() = runBlocking {
        val c = App.container
        assertTrue(c.openLocal())
        c.entries.save(Entry(kind = Kind.INCOME.key, amountMinor = 5_000_000, category = "salary"))
        c.entries.save(Entry(amountMinor = 125_000, category = "food"))
        // An entry of another month counts in neither total.
        c.entries.save(Entry(amountMinor = 99_900, category = "food", date = LocalDate.now().minusMonths(2).toString()))

        // The launcher places the widget and the system sends it its first update.
        val manager = shadowOf(AppWidgetManager.getInstance(app))
        manager.bindAppWidgetId(7, ComponentName(app, KopilkaWidget::class.java))
        app.sendBroadcast(Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setClass(app, KopilkaWidget::class.java)
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(7)))
        fun text(id: Int) = manager.getViewFor(7)?.findViewById<TextView>(id)?.text?.toString()
        App.until({ "widget totals" }) { text(R.id.widget_expense) == Money.format(125_000) }
        assertEquals(Money.format(4_875_000, signed = true), text(R.id.widget_balance))
        assertEquals(Money.format(5_000_000), text(R.id.widget_income))
        val month = YearMonth.now().month.getDisplayName(java.time.format.TextStyle.FULL_STANDALONE, java.util.Locale.ENGLISH)
        assertEquals("${Ru.APP} · $month", text(R.id.widget_title))
        fun tap(id: Int) = manager.getViewFor(7)!!.findViewById<android.view.View>(id)!!.performClick()

        // The body opens the app as it is; the refresh button draws the widget again.
        tap(R.id.widget_root)
        val opened = shadowOf(app).nextStartedActivity
        assertEquals(MainActivity::class.java.name, opened.component?.className)
        assertEquals(null, Actions.of(opened))
        manager.getViewFor(7)!!.findViewById<TextView>(R.id.widget_balance)!!.text = ""
        tap(R.id.widget_refresh)
        App.until({ "widget refreshed" }) { text(R.id.widget_balance) == Money.format(4_875_000, signed = true) }

        // The add-expense button starts the quick-entry activity on the expense form.
        tap(R.id.widget_add_expense)
        val started = shadowOf(app).nextStartedActivity
        assertEquals(QuickActivity::class.java.name, started.component?.className)
        val (quick, sheet) = App.start(QuickActivity::class.java, started)
        sheet.await(Ru.NEW_EXPENSE)
        sheet.type(Ru.AMOUNT, "420")
        sheet.click(Ru.SAVE)
        // With no sheet left the activity closes by itself.
        App.until({ "quick activity finished" }) { sheet.idle(); quick.get().isFinishing }

        // The entry went into the same data: the widget redraws and the main screen lists it.
        App.until({ "widget redrawn" }) { text(R.id.widget_expense) == Money.format(167_000) }
        val (_, main) = App.start(MainActivity::class.java, App.launcher())
        main.click(Ru.CALENDAR)
        assertTrue(main.has(Money.format(-42_000, signed = true)))
        // Another currency chosen in the app is drawn on the widget too; the month's rouble
        // entries then count in neither, as on the main screen.
        c.prefs.setCurrency("USD")
        App.until({ "widget in dollars" }) { main.idle(); text(R.id.widget_balance) == Money.format(0, currency = "USD") }

        // The entry form's other button hands the statement over to the main screen.
        val (again, form) = App.start(QuickActivity::class.java, Actions.quickIntent(app, Actions.EXPENSE))
        form.await(Ru.NEW_EXPENSE)
        form.click(Ru.IMPORT_BUTTON)
        val handed = shadowOf(app).nextStartedActivity
        assertEquals(MainActivity::class.java.name, handed.component?.className)
        assertEquals(Actions.STATEMENT, Actions.of(handed))
        assertTrue(again.get().isFinishing)
    }

    @Test
    fun everyShortcutOpensItsPlaceOnTheMainScreen() {
        // The launcher's intents, read from xml/shortcuts as it reads them.
        val shortcuts = LinkedHashMap<String, Intent>()
        app.resources.getXml(R.xml.shortcuts).use { xml ->
            var intent: Intent? = null
            while (xml.next() != XmlPullParser.END_DOCUMENT) {
                if (xml.eventType != XmlPullParser.START_TAG) continue
                val ns = "http://schemas.android.com/apk/res/android"
                when (xml.name) {
                    "intent" -> intent = Intent(xml.getAttributeValue(ns, "action"))
                        .setClassName(xml.getAttributeValue(ns, "targetPackage"), xml.getAttributeValue(ns, "targetClass"))
                    "extra" -> {
                        val value = xml.getAttributeValue(ns, "value")
                        shortcuts[value] = intent!!.putExtra(xml.getAttributeValue(ns, "name"), value)
                    }
                }
            }
        }
        assertEquals(setOf("expense", "income", "statement", "quick"), shortcuts.keys)

        // A cold start from a shortcut opens its sheet.
        val (controller, screen) = App.start(MainActivity::class.java, shortcuts.getValue("expense"))
        screen.await(Ru.NEW_EXPENSE)
        screen.await(Ru.SUBCATEGORY_NONE)   // the chip that keeps the category without a subcategory
        // The others, tapped while the app runs, arrive through onNewIntent.
        controller.newIntent(shortcuts.getValue("income"))
        screen.await(Ru.NEW_INCOME)
        controller.newIntent(shortcuts.getValue("quick"))
        screen.await(Ru.QUICK_TITLE)
        controller.newIntent(shortcuts.getValue("statement"))
        screen.idle()
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, shadowOf(controller.get()).nextStartedActivityForResult?.intent?.action)
        assertEquals(null, App.container.pendingAction.value)
    }

    private fun bankNotification(text: String, title: String = "Т-Банк", at: Long = System.currentTimeMillis()): StatusBarNotification {
        val n = Notification.Builder(app, "bank").setContentTitle(title).setContentText(text).setWhen(at).build()
        return StatusBarNotification("com.example.bank", "com.example.bank", 1, null, 10_123, 0, n,
            Process.myUserHandle(), null, at)
    }

    @Test
    fun bankNotificationBecomesASuggestionOnlyWhileTheSwitchIsOn() = runBlocking {
        App.container.prefs.setBankNotifications(true)
        // The system binds the listener before the app is ever opened; it reads the switch itself.
        val listener = Robolectric.setupService(BankNotificationListener::class.java)
        listener.onListenerConnected()
        App.until({ "switch read" }) { App.container.bankNotificationsOn }

        val purchase = bankNotification("Покупка 350 ₽, Пятёрочка. Доступно 12 000 ₽")
        listener.onNotificationPosted(purchase)
        // The same notification again, and a chat message with a sum in it, add nothing.
        listener.onNotificationPosted(purchase)
        listener.onNotificationPosted(bankNotification("Верну 350 ₽ завтра", title = "Вася"))
        val s = App.container.suggestions.items.value.single()
        assertEquals(-35_000L, s.amountMinor)
        assertEquals("food", s.category)
        val (_, screen) = App.start(MainActivity::class.java, App.launcher())

        // The Activity tab shows it; accepted, it is an entry the calendar lists, and it does not
        // come back.
        screen.click(Ru.FLOW_TAB)
        screen.click(Ru.SUGGESTIONS_TITLE.replace("{0}", "1"))
        screen.await(Ru.SUGGESTIONS_SHEET)
        assertTrue(screen.has("Пятёрочка"))
        assertTrue(screen.has("Т-Банк"))
        screen.click(Ru.QUICK_PARSE)
        screen.await(Ru.SUGGESTIONS_EMPTY)
        screen.click(Ru.CALENDAR)
        assertTrue(screen.has("Пятёрочка"))
        assertTrue(App.container.entries.entries.value.any { it.note == "Пятёрочка" && it.amountMinor == 35_000L })
        listener.onNotificationPosted(purchase)
        assertTrue(App.container.suggestions.items.value.isEmpty())

        // With the switch off, a new bank notification is left alone.
        App.container.prefs.setBankNotifications(false)
        App.until({ "switch off" }) { screen.idle(); !App.container.bankNotificationsOn }
        listener.onNotificationPosted(bankNotification("Покупка 990 ₽, Лента"))
        screen.idle()
        assertTrue(App.container.suggestions.items.value.isEmpty())
        assertFalse(screen.has("Лента"))
    }

    @Test
    fun voiceButtonAsksForTheMicrophoneAndPutsWhatWasSaidIntoTheQuickText() {
        val (quick, sheet) = App.start(QuickActivity::class.java, Actions.quickIntent(app, Actions.QUICK))
        sheet.await(Ru.QUICK_TITLE)

        // Without the permission the button asks for it at run time.
        sheet.click(Ru.VOICE_START)
        val asked = shadowOf(quick.get()).lastRequestedPermission
        assertTrue(asked?.requestedPermissions?.contains(Manifest.permission.RECORD_AUDIO) == true)

        // Granted, it listens on the device's recogniser, and the phrase lands in the text.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        ShadowSpeechRecognizer.setIsOnDeviceRecognitionAvailable(true)
        // While listening the button pulses without end, so frames are let through by hand.
        ShadowChoreographer.setPaused(true)
        sheet.click(Ru.VOICE_START)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        assertTrue(sheet.has(Ru.VOICE_LISTENING))
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(Bundle().apply {
            putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf("coffee 250"))
        })
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        ShadowChoreographer.setPaused(false)
        sheet.idle()
        assertTrue(sheet.has("Coffee 250"))
        assertFalse(sheet.has(Ru.VOICE_LISTENING))
    }
}
