/*
 * Orders pairs by the position of their first string in Categories.DISPUTED.
 */
package com.privinia.kopilca.ui.main

import com.privinia.kopilca.data.model.Categories

internal class DisputedOrderComparator : Comparator<Pair<String, Any>> {
    /**
     * A key missing from the list gets index -1, so it sorts before every listed key.
     */
    override fun compare(a: Pair<String, Any>, b: Pair<String, Any>): Int =
        compareValues(Categories.DISPUTED.indexOf(a.first), Categories.DISPUTED.indexOf(b.first))
}
