/*
 * Builds the intents that the widget and launcher entry points use to open MainActivity or
 * QuickActivity, with the action name carried in the EXTRA extra, and reads that name back with
 * of. Both builders add FLAG_ACTIVITY_NEW_TASK because the caller is not an activity. of accepts
 * only the four constants below, so an unknown or missing extra yields null and the app simply
 * opens.
 */
package com.privinia.kopilca.widget

import android.content.Context
import android.content.Intent
import com.privinia.kopilca.MainActivity
import com.privinia.kopilca.QuickActivity

/**
 * Намерения для виджета и ярлыков. Действие передаётся в extra [EXTRA]:
 *   null      — просто открыть приложение;
 *   EXPENSE   — запись расхода;
 *   INCOME    — запись дохода;
 *   STATEMENT — выписка;
 *   QUICK     — быстрая запись.
 */
object Actions {
    /** Ключ extra с именем действия. */
    const val EXTRA = "com.privinia.kopilca.ACTION"

    /** Broadcast-действие для перерисовки виджета. */
    const val REFRESH = "com.privinia.kopilca.WIDGET_REFRESH"

    /**
     * These four strings are the only values of accepts; a new action must be added to its set as
     * well, or of returns null for it.
     */
    const val EXPENSE = "expense"
    const val INCOME = "income"
    const val STATEMENT = "statement"
    const val QUICK = "quick"

    /**
     * With a null action no extra is put, so of later returns null and MainActivity opens without
     * starting a record.
     */
    fun intent(context: Context, action: String?): Intent =
        Intent(context, MainActivity::class.java)
            .setAction(Intent.ACTION_VIEW)
            .apply { action?.let { putExtra(EXTRA, it) } }
            // запуск из виджета — вне activity, нужна новая задача
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

    /** Интент [QuickActivity] с действием [action], в отдельной задаче и без анимации. */
    fun quickIntent(context: Context, action: String): Intent =
        Intent(context, QuickActivity::class.java)
            .setAction(Intent.ACTION_VIEW)
            .putExtra(EXTRA, action)
            .addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK or
                    Intent.FLAG_ACTIVITY_MULTIPLE_TASK or
                    Intent.FLAG_ACTIVITY_NO_ANIMATION
            )

    /** Намерение → имя действия (или null). Только известные действия. */
    fun of(intent: Intent?): String? =
        intent?.getStringExtra(EXTRA)?.takeIf { it in setOf(EXPENSE, INCOME, QUICK, STATEMENT) }
}
