package com.privinia.kopilca.ui.main

import com.privinia.kopilca.data.model.Kind

/** A group of similar past moves: the ids of its rows together with their shared note, from, to and kind. */
data class SimilarMove(
    val ids: Set<String>,
    val note: String,
    val from: String,
    val to: String,
    val kind: Kind
)
