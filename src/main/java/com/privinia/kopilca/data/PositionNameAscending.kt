/*
 * Sorts positions alphabetically by name, ignoring case, by comparing the lowercased names.
 */
package com.privinia.kopilca.data

import com.privinia.kopilca.data.model.Position

import kotlin.comparisons.compareValues

class PositionNameAscending : Comparator<Position> {
    override fun compare(a: Position, b: Position): Int =
        compareValues(a.name.lowercase(), b.name.lowercase())
}
