/*
 * Stores only the style's key string in prefs, not the ChartStyle itself.
 */
package com.privinia.kopilca

import com.privinia.kopilca.ui.main.ChartStyle

private suspend fun saveChart(container: AppContainer, style: ChartStyle) = container.prefs.setChart(style.key)
