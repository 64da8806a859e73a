/*
 * Draws a home-screen widget with the current month's balance, income and expense, plus buttons
 * for quick records and a manual refresh. A system update draws at once and then calls reload, and
 * so does the refresh button's broadcast. reload opens local storage off the main thread and then
 * calls refresh, which finds every placed instance and passes them to render. render builds one
 * RemoteViews and applies it to all ids, and it shows a placeholder instead of totals while
 * storage is not yet open. refresh is public, so it can redraw the widget without a broadcast.
 */
package com.privinia.kopilca.widget

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import android.content.ComponentName
import android.view.View
import android.widget.RemoteViews
import com.privinia.kopilca.KopilkaApp
import com.privinia.kopilca.R
import com.privinia.kopilca.data.model.Lang
import com.privinia.kopilca.data.model.Money
import com.privinia.kopilca.ui.Ru
import com.privinia.kopilca.ui.main.MonthModel
import java.time.YearMonth
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Виджет с итогами текущего месяца. Перерисовывается при системном обновлении,
 * по кнопке обновления и через [refresh].
 */
class KopilkaWidget : AppWidgetProvider() {

    /**
     * The first render uses whatever is already in memory, possibly the placeholder; reload then
     * redraws once data is open.
     */
    override fun onUpdate(context: Context, manager: AppWidgetManager, ids: IntArray) {
        render(context, manager, ids)
        reload(context)
    }

    override fun onReceive(context: Context, intent: Intent) {
        // super routes standard widget broadcasts such as updates to onUpdate, and REFRESH is
        // handled here on top of that.
        super.onReceive(context, intent)
        if (intent.action == Actions.REFRESH) reload(context)
    }

    /**
     * Открывает локальные данные в фоне и перерисовывает виджет; [goAsync] держит
     * broadcast до finish().
     */
    private fun reload(context: Context) {
        val app = context.applicationContext as KopilkaApp
        // goAsync must be called before onReceive returns, or the broadcast may be considered
        // finished while the coroutine is still running.
        val pending = goAsync()
        CoroutineScope(Dispatchers.IO).launch {
            try {
                // ошибка открытия не мешает перерисовке
                runCatching { app.container.openLocal() }
                // This re-reads all widget ids rather than reusing the ones from onUpdate, so
                // every instance gets the fresh totals.
                refresh(context)
            } finally {
                // finish runs even if refresh throws, so the pending broadcast is always released.
                pending.finish()
            }
        }
    }

    companion object {
        /** Перерисовать все экземпляры виджета. Если виджетов нет — no-op. */
        fun refresh(context: Context) {
            // If getInstance returns null there is nothing to draw, so refresh returns without
            // doing anything.
            val manager = AppWidgetManager.getInstance(context) ?: return
            val ids = manager.getAppWidgetIds(ComponentName(context, KopilkaWidget::class.java))
            if (ids.isNotEmpty()) render(context, manager, ids)
        }

        private fun render(context: Context, manager: AppWidgetManager, ids: IntArray) {
            val container = (context.applicationContext as KopilkaApp).container
            val entries = container.entries

            val views = RemoteViews(context.packageName, R.layout.widget_month)
            val now = YearMonth.now()
            // Название месяца — с большой буквы.
            val monthName = now.format(DateTimeFormatter.ofPattern("LLLL", Lang.locale)).let {
                // Standalone month names ("LLLL") are lower case in some locales, so only the
                // first character is title-cased.
                it.replaceFirstChar { c -> c.titlecase(Lang.locale) }
            }
            views.setTextViewText(R.id.widget_title, "${Ru.APP} · $monthName")

            // Пока локальная БД не открыта, вместо сумм — заглушка до следующего refresh.
            if (entries.opened.value) {
                // The totals are computed from all loaded entries for the current YearMonth; only
                // the balance is formatted with a sign.
                val month = MonthModel.build(entries.entries.value, now)
                views.setTextViewText(R.id.widget_balance, Money.format(month.balanceMinor, signed = true))
                views.setTextViewText(R.id.widget_income, Money.format(month.incomeMinor))
                views.setTextViewText(R.id.widget_expense, Money.format(month.expenseMinor))
                views.setViewVisibility(R.id.widget_totals, View.VISIBLE)
            } else {
                views.setTextViewText(R.id.widget_balance, Ru.WIDGET_OPEN)
                // Hiding the totals here matters because each render replaces the whole view, so
                // the opened branch must set them back to VISIBLE.
                views.setViewVisibility(R.id.widget_totals, View.GONE)
            }
            // Описания кнопок для озвучивания.
            views.setContentDescription(R.id.widget_add_expense, Ru.SHORTCUT_EXPENSE_LONG)
            views.setContentDescription(R.id.widget_add_income, Ru.SHORTCUT_INCOME_LONG)
            views.setContentDescription(R.id.widget_refresh, Ru.WIDGET_REFRESH)
            views.setTextViewText(R.id.widget_quick, Ru.WIDGET_TEXT)

            // Весь виджет открывает приложение, кнопки — сразу запись.
            val flags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            views.setOnClickPendingIntent(
                R.id.widget_root,
                PendingIntent.getActivity(context, 0, Actions.intent(context, null), flags)
            )
            // Extras do not count when PendingIntents are matched, so distinct request codes from
            // action.hashCode() keep the three buttons apart; with a shared code
            // FLAG_UPDATE_CURRENT would give all of them the last action.
            views.setOnClickPendingIntent(R.id.widget_add_expense, quickPendingIntent(context, flags, Actions.EXPENSE))
            views.setOnClickPendingIntent(R.id.widget_add_income, quickPendingIntent(context, flags, Actions.INCOME))
            views.setOnClickPendingIntent(R.id.widget_quick, quickPendingIntent(context, flags, Actions.QUICK))
            // The explicit broadcast comes back to this provider's onReceive, where REFRESH
            // triggers reload.
            views.setOnClickPendingIntent(R.id.widget_refresh, PendingIntent.getBroadcast(context, 1,
                Intent(context, KopilkaWidget::class.java).setAction(Actions.REFRESH), flags))

            // A single RemoteViews is applied to every id, so all instances always show the same
            // content.
            manager.updateAppWidget(ids, views)
        }

        /** PendingIntent → [QuickActivity]; код запроса у каждого действия свой. */
        private fun quickPendingIntent(context: Context, flags: Int, action: String): PendingIntent =
            PendingIntent.getActivity(
                context, action.hashCode(), Actions.quickIntent(context, action), flags
            )
    }
}
