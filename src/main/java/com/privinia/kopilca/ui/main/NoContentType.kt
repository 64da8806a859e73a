/*
 * Content-type function that ignores its argument and always returns null.
 */
package com.privinia.kopilca.ui.main

internal object NoContentType : (Any?) -> Any? {
    override operator fun invoke(item: Any?): Any? =
        null
}
