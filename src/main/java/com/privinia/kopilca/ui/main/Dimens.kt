/*
 * Spacing shared by the scrolling tab screens (side margin, gap between blocks) and the server
 * picture of the sync dialog.
 */
package com.privinia.kopilca.ui.main

import androidx.compose.ui.unit.dp

import com.privinia.kopilca.ui.theme.outline

/** Left and right margin of a tab screen's content. */
val SCREEN_SIDE = 16.dp

/** Vertical gap between a screen's blocks; also added under the last one. */
val BLOCK_GAP = 12.dp

/** Two stacked server units with a status light each. */
val SERVER_ICON = outline("server", "M4 4h16v7H4zM4 13h16v7H4zM8 7.5h.01M8 16.5h.01")
