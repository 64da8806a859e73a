/*
 * Turns a per-goal key function into a lookup by position in a fixed list of goals.
 */
package com.privinia.kopilca.ui.main

import com.privinia.kopilca.data.model.GoalProgress

class ItemKeyAt(
    private val key: (GoalProgress) -> Any?,
    private val items: List<GoalProgress>,
) : (Int) -> Any? {
    /**
     * An index outside items throws from the list access.
     */
    override operator fun invoke(index: Int): Any? =
        key(items[index])
}
