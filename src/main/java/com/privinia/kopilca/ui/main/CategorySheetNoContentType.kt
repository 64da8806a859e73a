/*
 * Supplies a content-type function that returns null for every item.
 */
package com.privinia.kopilca.ui.main

internal object CategorySheetNoContentType : (Any?) -> Any? {
    override fun invoke(item: Any?) = null
}
