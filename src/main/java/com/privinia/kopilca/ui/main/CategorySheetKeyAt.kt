/*
 * Turns a per-item key function into a per-index one by looking up the item in items.
 */
package com.privinia.kopilca.ui.main

internal class CategorySheetKeyAt(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
