/*
 * Scrolls a two-page pager, with animation, to the page that is not current.
 */
package com.privinia.kopilca.ui.main

import androidx.compose.foundation.pager.PagerState

/** Переключает страницу пейджера (0↔1) с анимацией. */
internal suspend fun animateToOtherPage(pager: PagerState) {
    val other = 1 - pager.currentPage
    pager.animateScrollToPage(other)
}
