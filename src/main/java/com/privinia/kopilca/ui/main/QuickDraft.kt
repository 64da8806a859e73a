package com.privinia.kopilca.ui.main

/** Черновик быстрого ввода (фраза → черновики записей). */
data class QuickDraft(
    val text: String = "",
    val drafts: List<EntryForm> = emptyList(),
    val parsed: Boolean = false,
)
