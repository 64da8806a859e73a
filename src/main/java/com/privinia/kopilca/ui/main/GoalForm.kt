/*
 * Goal-form state with raw amount text, key defaulting to "all" and editing null.
 */
package com.privinia.kopilca.ui.main

import com.privinia.kopilca.data.model.SpendGoal

data class GoalForm(
    val key: String = SpendGoal.ALL,
    val amount: String = "",
    val editing: String? = null,
    val error: String = "",
)
