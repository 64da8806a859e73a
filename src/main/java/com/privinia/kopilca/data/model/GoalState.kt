/*
 * States that GoalProgress.state picks by comparing spending with the limit and WARN_FROM.
 */
package com.privinia.kopilca.data.model

/** Состояние лимита в его периоде. */
enum class GoalState {
    OK,
    CLOSE,
    OVER;

    companion object {
        /** С какой доли падает предупреждение «близко к лимиту». */
        const val WARN_FROM = 0.95f
    }
}
