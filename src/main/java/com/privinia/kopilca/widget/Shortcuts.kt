/*
 * Removes every dynamic launcher shortcut published before; any failure is swallowed by
 * runCatching, and a missing ShortcutManager is skipped.
 */
package com.privinia.kopilca.widget

import android.content.Context
import android.content.pm.ShortcutManager

/**
 * Динамических ярлыков у иконки нет: [publish] удаляет все ранее опубликованные.
 */
object Shortcuts {
    fun publish(context: Context) {
        runCatching { context.getSystemService(ShortcutManager::class.java)?.removeAllDynamicShortcuts() }
    }
}
