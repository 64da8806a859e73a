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
import androidx.compose.ui.text.AnnotatedString
import java.io.File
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

    private fun find(text: String): SemanticsNode =
        nodes().firstOrNull { textOf(it).trim() == text || it.config.getOrNull(SemanticsProperties.ContentDescription)?.contains(text) == true }
            ?: nodes().firstOrNull { textOf(it).contains(text) }
            ?: error("\"$text\" is not on screen: ${texts()}")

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

    /** Draws the activity's window into a PNG file. */
    fun png(file: File) {
        val root = activity.window.decorView
        val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        file.parentFile?.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
