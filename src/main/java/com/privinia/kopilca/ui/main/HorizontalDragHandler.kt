/*
 * Turns a horizontal drag into month navigation: each drag delta is added to the shared dragX
 * state, and when the drag ends the total decides whether to move a month. dragX is set back to 0
 * at both the start and the end of a drag, so each gesture is measured alone.
 */
package com.privinia.kopilca.ui.main

import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

/** Horizontal swipe: left → next month, right → previous. */
internal class HorizontalDragHandler(
    private val dragX: MutableState<Float>,
    private val model: MainViewModel,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        detectHorizontalDragGestures(
            onDragStart = { dragX.value = 0f },
            onDragEnd = {
                when {
                    // The thresholds are strict: a -120 px drag calls nextMonth, while a drag of
                    // -80 px or anything between -80 and 80 changes nothing.
                    dragX.value < -80f -> model.nextMonth()
                    dragX.value > 80f -> model.prevMonth()
                }
                dragX.value = 0f
            },
            onHorizontalDrag = { _, delta -> dragX.value += delta },
        )
    }
}
