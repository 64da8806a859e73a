/*
 * Test helper: drives a started activity the way a person would, through Compose's semantics
 * tree (the texts on screen, a click on a text, typing into a field), and takes a picture of it.
 */
package com.privinia.kopilca

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.state.ToggleableState
import androidx.compose.ui.text.AnnotatedString
import java.io.File
import kotlin.math.abs
import org.robolectric.shadows.ShadowLooper
import org.robolectric.util.ReflectionHelpers

class ScreenDriver(private val activity: Activity) {

    /** Lets coroutines, recomposition and layout settle. */
    fun idle(times: Int = 5) {
        repeat(times) {
            ShadowLooper.idleMainLooper()
            Thread.sleep(20)
        }
        ShadowLooper.idleMainLooper()
    }

    private fun roots(): List<ViewRootForTest> {
        val out = ArrayList<ViewRootForTest>()
        fun walk(v: View) {
            if (v is ViewRootForTest) out += v
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        // dialogs and sheets live in windows of their own
        ReflectionHelpers.getField<List<View>>(WindowManagerGlobal.getInstance(), "mViews").forEach(::walk)
        if (out.isEmpty()) walk(activity.window.decorView)
        return out
    }

    private fun nodes(topFirst: Boolean = false): List<SemanticsNode> =
        roots().let { if (topFirst) it.asReversed() else it }.flatMap { it.semanticsOwner.getAllSemanticsNodes(mergingEnabled = true) }

    private fun textOf(n: SemanticsNode): String =
        (n.config.getOrNull(SemanticsProperties.Text)?.joinToString(" ") { it.text } ?: "") +
            (n.config.getOrNull(SemanticsProperties.EditableText)?.let { " " + it.text } ?: "")

    /** Every text that is on screen now, in tree order. */
    fun texts(): List<String> = nodes().flatMap { n ->
        listOfNotNull(
            textOf(n).trim().takeIf { it.isNotEmpty() },
            n.config.getOrNull(SemanticsProperties.ContentDescription)?.joinToString(" "),
        )
    }

    fun has(text: String): Boolean = texts().any { it.contains(text) }

    // The topmost window first: a person can't reach the screen behind an open dialog.
    private fun find(text: String): SemanticsNode = nodes(topFirst = true).let { nodes ->
        nodes.firstOrNull { textOf(it).trim() == text || it.config.getOrNull(SemanticsProperties.ContentDescription)?.contains(text) == true }
            ?: nodes.firstOrNull { textOf(it).contains(text) }
            ?: error("\"$text\" is not on screen: ${texts()}")
    }

    /** Clicks the element that shows [text] (or the nearest clickable around it). */
    fun click(text: String) {
        var n: SemanticsNode? = find(text)
        while (n != null && n.config.getOrNull(SemanticsActions.OnClick) == null) n = n.parent
        val action = n?.config?.getOrNull(SemanticsActions.OnClick)?.action ?: error("\"$text\" is not clickable")
        action()
        idle()
    }

    /** Types [value] into the text field that shows [label]. */
    fun type(label: String, value: String) {
        var n: SemanticsNode? = find(label)
        while (n != null && n.config.getOrNull(SemanticsActions.SetText) == null) n = n.parent
        val action = n?.config?.getOrNull(SemanticsActions.SetText)?.action ?: error("\"$label\" is no text field")
        action(AnnotatedString(value))
        idle()
    }

    /** The switch in one row with [label]: in its window, the one whose middle is nearest the label's. */
    private fun switchBy(label: String): SemanticsNode {
        for (root in roots().asReversed()) {
            val nodes = root.semanticsOwner.getAllSemanticsNodes(mergingEnabled = true)
            val l = nodes.firstOrNull { textOf(it).trim() == label } ?: nodes.firstOrNull { textOf(it).contains(label) } ?: continue
            return nodes.filter { it.config.getOrNull(SemanticsProperties.ToggleableState) != null }
                .minByOrNull { abs(it.boundsInWindow.center.y - l.boundsInWindow.center.y) } ?: continue
        }
        error("no switch by \"$label\": ${texts()}")
    }

    /** Flips the switch next to [label]. */
    fun toggle(label: String) {
        switchBy(label).config[SemanticsActions.OnClick].action!!()
        idle()
    }

    /** Whether the switch next to [label] is on. */
    fun isOn(label: String): Boolean = switchBy(label).config[SemanticsProperties.ToggleableState] == ToggleableState.On

    /** Draws the activity's window into a PNG file. */
    fun png(file: File) {
        val root = activity.window.decorView
        val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        file.parentFile?.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
