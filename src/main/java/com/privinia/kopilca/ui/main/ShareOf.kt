/*
 * Pairs a part with its total and a caption in one value.
 */
package com.privinia.kopilca.ui.main

private data class ShareOf(val part: Long, val total: Long, val caption: String)
