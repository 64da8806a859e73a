/*
 * Orders categories by title ignoring case, so "bills" and "Bills" compare equal.
 */
package com.privinia.kopilca.ui.main

import com.privinia.kopilca.data.model.Category

internal class CategoryTitleComparator : Comparator<Category> {
    override fun compare(a: Category, b: Category): Int = compareValues(
        a.title.lowercase(),
        b.title.lowercase()
    )
}
