package com.privinia.kopilca.ui.theme

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalContentColor
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.addPathNodes
import androidx.compose.ui.unit.dp

/**
 * [Glyph] — иконка заданного размера в dp; по умолчанию окрашена текущим цветом контента.
 */
@Composable
fun Glyph(
    icon: ImageVector,
    size: Int = 20,
    color: Color = LocalContentColor.current,
    description: String? = null,
) = Icon(
    icon,
    contentDescription = description,
    modifier = Modifier.size(size.dp),
    tint = color,
)

/**
 * A 24×24 outline icon from SVG path data ("M12 5v14M5 12h14"), stroked 2 units wide with round
 * ends. The stroke is black because [Icon] repaints it with its tint.
 */
internal fun outline(name: String, d: String): ImageVector =
    ImageVector.Builder(name, 24.dp, 24.dp, 24f, 24f)
        .addPath(
            addPathNodes(d),
            stroke = SolidColor(Color.Black),
            strokeLineWidth = 2f,
            strokeLineCap = StrokeCap.Round,
            strokeLineJoin = StrokeJoin.Round,
        )
        .build()

/** Иконки интерфейса для [Glyph]. A dot is drawn as "h.01", which its round caps make visible. */
object KopilkaIcons {
    val add = outline("add", "M12 5v14M5 12h14")
    val arrowBack = outline("arrowBack", "M19 12H5M11 6l-6 6 6 6")
    val arrowUp = outline("arrowUp", "M12 19V5M6 11l6-6 6 6")
    val arrowDown = outline("arrowDown", "M12 5v14M6 13l6 6 6-6")
    val barChart = outline("barChart", "M5 20v-9M12 20V5M19 20v-6")
    val lineChart = outline("lineChart", "M4 18l5-6 4 3 7-9")
    val calendar = outline("calendar", "M4 6h16v14H4zM4 10h16M8 3v4M16 3v4")
    val check = outline("check", "M5 12l5 5 9-10")
    val chevronLeft = outline("chevronLeft", "M15 6l-6 6 6 6")
    val chevronRight = outline("chevronRight", "M9 6l6 6-6 6")
    val close = outline("close", "M6 6l12 12M18 6L6 18")
    val document = outline("document", "M6 3h8l4 4v14H6zM14 3v4h4M9 12h6M9 16h6")
    val dropDown = outline("dropDown", "M8 10h8l-4 5z")
    val dropUp = outline("dropUp", "M8 14h8l-4-5z")
    val keyboard = outline("keyboard", "M3 6h18v12H3zM7 10h.01M11 10h.01M15 10h.01M8 14h8")
    val mail = outline("mail", "M3 6h18v12H3zM3 7l9 6 9-6")
    val mic = outline("mic", "M9 6a3 3 0 0 1 6 0v5a3 3 0 0 1-6 0zM6 11a6 6 0 0 0 12 0M12 17v4")
    val settings = outline("settings", "M4 7h10M18 7h2M4 17h2M10 17h10M16 5v4M8 15v4")
    val wallet = outline("wallet", "M4 7h16v12H4zM4 7l12-4v4M16 13h.01")
}
