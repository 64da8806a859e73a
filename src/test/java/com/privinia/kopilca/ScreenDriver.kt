/*
 * Test helper: drives a started activity the way a person would, through Compose's semantics
 * tree (the texts on screen, a click on a text, typing into a field), and takes a picture of it.
 */
package com.privinia.kopilca

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.RenderNode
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
import java.util.concurrent.TimeUnit
import kotlin.math.abs
import org.robolectric.shadows.ShadowLooper
import org.robolectric.util.ReflectionHelpers

class ScreenDriver(private val activity: Activity) {

    /** Lets coroutines, recomposition and layout settle. */
    fun idle(times: Int = 5) {
        // the main clock moves a few frames at a time, while background work gets real time
        repeat(times) {
            ShadowLooper.idleMainLooper()
            Thread.sleep(10)
            ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS)
        }
    }

    private fun roots(): List<ViewRootForTest> {
        val out = ArrayList<ViewRootForTest>()
        fun walk(v: View) {
            if (v is ViewRootForTest) out += v
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        // dialogs and sheets live in windows of their own
        walk(activity.window.decorView)
        ReflectionHelpers.getField<List<View>>(WindowManagerGlobal.getInstance(), "mViews")
            .filter { it !== activity.window.decorView && it.isAttachedToWindow }.forEach(::walk)
        return out.distinct()
    }

    private fun nodes(): List<SemanticsNode> =
        roots().flatMap { it.semanticsOwner.getAllSemanticsNodes(mergingEnabled = true) }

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

    /** Idles until [text] is on screen (or, with [present] false, gone); fails after [timeoutMs]. */
    fun await(text: String, present: Boolean = true, timeoutMs: Long = 10_000) =
        App.until({ "\"$text\" ${if (present) "never showed" else "never went"}: ${texts()}" }, timeoutMs) {
            (has(text) == present).also { if (!it) layOut() }
        }

    /**
     * Nothing lays a sheet's window out here until it is drawn, so lazy lists grow only when every
     * window is drawn: into a display list, as a device's hardware renderer draws (a shader, as the
     * living gradient's, can't be drawn in software).
     */
    fun layOut() {
        val node = RenderNode("layOut")
        ReflectionHelpers.getField<List<View>>(WindowManagerGlobal.getInstance(), "mViews").forEach {
            node.setPosition(0, 0, it.width.coerceAtLeast(1), it.height.coerceAtLeast(1))
            it.draw(node.beginRecording())
            node.endRecording()
        }
        idle(1)
    }

    /** The [nth] element showing exactly [text] (or described by it), else the first containing it. */
    private fun find(text: String, nth: Int = 0): SemanticsNode =
        nodes().filter { textOf(it).trim() == text || it.config.getOrNull(SemanticsProperties.ContentDescription)?.contains(text) == true }
            .getOrNull(nth)
            ?: nodes().firstOrNull { textOf(it).contains(text) }.takeIf { nth == 0 }
            ?: error("\"$text\" is not on screen: ${texts()}")

    /** Clicks the element that shows [text]: itself or the clickable around it, else the nearest clickable beside it (a checkbox next to its label). */
    fun click(text: String, nth: Int = 0) {
        await(text)
        val n = find(text, nth)
        // a tap on a disabled control does nothing
        if (n.config.getOrNull(SemanticsProperties.Disabled) != null) return idle()
        val clickable = { x: SemanticsNode -> x.config.getOrNull(SemanticsActions.OnClick) != null }
        val target = generateSequence(n) { it.parent }.firstOrNull(clickable)
            ?: generateSequence(n.parent) { it.parent }.firstNotNullOfOrNull { a -> descendants(a).firstOrNull(clickable) }
            ?: error("\"$text\" is not clickable")
        target.config[SemanticsActions.OnClick].action?.invoke()
        idle()
    }

    private fun descendants(n: SemanticsNode): List<SemanticsNode> = n.children.flatMap { listOf(it) + descendants(it) }

    /** Types [value] into the text field that shows [label]. */
    fun type(label: String, value: String) {
        await(label)
        // a field showing [label] itself comes first, before a same text elsewhere (a title, a chip)
        var n: SemanticsNode? = nodes().firstOrNull { it.config.getOrNull(SemanticsActions.SetText) != null && textOf(it).trim() == label }
            ?: find(label)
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

    /** Flips the switch next to [label] (a click on the label may reach another control in its block). */
    fun toggle(label: String) {
        await(label)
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
