package com.privinia.kopilca.ui.main

/** Accessibility / app-level preferences. */
data class Access(
    val colorBlind: Boolean,
    val onColorBlind: (Boolean) -> Unit,
    val animations: Boolean,
    val onAnimations: (Boolean) -> Unit,
    val language: String = "",
    val onLanguage: (String) -> Unit = {},
)
