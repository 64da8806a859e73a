/*
 * Pairs a graphics layer with an origin offset and an integer counter. Code that reads either
 * value in composition or drawing is notified when it is reassigned.
 */
package com.privinia.kopilca.ui.theme

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.layer.GraphicsLayer

/**
 * Handle on a graphics layer.
 *
 * [sourceOrigin] is the position of the layer's (0,0), held as snapshot state.
 * [version] is a counter held as snapshot state.
 */
class Backdrop internal constructor(internal val layer: GraphicsLayer) {
    /**
     * Starts at Offset.Zero until some module code assigns a real position.
     */
    internal var sourceOrigin by mutableStateOf(Offset.Zero)
    /**
     * Because layer is a val, reassigning this counter is the only change here that readers can
     * observe while the layer reference stays the same.
     */
    internal var version by mutableIntStateOf(0)
}
