/*
 * Goal-form state with raw amount text, key defaulting to "all" and editing null.
 */
package com.privinia.kopilca.ui.main

data class GoalForm(
    val key: String = "all",
    val amount: String = "",
    val editing: String? = null,
    val error: String = "",
)
