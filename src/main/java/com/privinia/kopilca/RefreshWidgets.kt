/*
 * Only the widget refresh is guarded; an exception from Shortcuts.publish still reaches the
 * caller, and it runs first.
 */
package com.privinia.kopilca

import com.privinia.kopilca.widget.KopilkaWidget
import com.privinia.kopilca.widget.Shortcuts

// Обновляем шорткаты лаунчера и виджет; ошибка обновления виджета не пробрасывается.
private fun MainActivity.refreshWidgets() {
    Shortcuts.publish(this)
    runCatching { KopilkaWidget.refresh(this) }
}

/** Язык или валюта сменились: ярлыки и виджет перерисовываются с новыми подписями и суммами. */
fun applyLanguageAndCurrency(activity: MainActivity) = activity.refreshWidgets()
