/*
 * Turns a per-item content-type function into a per-index one by looking up the item in items.
 */
package com.privinia.kopilca.ui.main

internal class CategorySheetContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
