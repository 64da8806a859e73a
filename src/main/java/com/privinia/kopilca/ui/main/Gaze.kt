package com.privinia.kopilca.ui.main

/** Kierunek spojrzenia kopilca. */
internal enum class Gaze { GLARE, NEIGHBOR, FORWARD, UP, DOWN, ROLL, DART, SQUINT, WIDE, DOUBLE_BLINK }
