/*
 * Bundles the main screen's transient state into one immutable value; every field defaults to
 * null, empty or false, so MainUi() is the starting state.
 */
package com.privinia.kopilca.ui.main

import com.privinia.kopilca.data.model.Entry

data class MainUi(
    val form: EntryForm? = null,
    val snack: String = "",
    val undo: Entry? = null,
    val syncing: Boolean = false,
    val `import`: ImportPreview? = null,
    val notice: String = "",
    val noticeAt: String = "",
    val category: OpenCategory? = null,
    val goal: GoalForm? = null,
    val quick: QuickDraft? = null,
    val similar: SimilarMove? = null,
)
