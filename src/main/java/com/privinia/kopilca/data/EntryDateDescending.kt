/*
 * Orders entries newest first by comparing b's date against a's.
 */
package com.privinia.kopilca.data

import com.privinia.kopilca.data.model.Entry

import kotlin.comparisons.compareValues

class EntryDateDescending : Comparator<Entry> {
    override fun compare(a: Entry, b: Entry): Int = compareValues(b.date, a.date)
}
