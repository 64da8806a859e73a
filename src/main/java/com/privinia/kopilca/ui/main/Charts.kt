/*
 * Draws a budget chart on a Canvas, either as bars or as a filled trend line, and reports which
 * point the user taps or drags over. Every point gets an equal horizontal slot of width size.width
 * / points.size. Both drawing and indexAt use that same formula, so a touch picks the point drawn
 * beneath it. Values are mapped vertically between a padded range lo..hi. The selected index comes
 * from the caller and is clamped before drawing. Axis labels are thinned out around the selection,
 * and the selected point's label is drawn last in the stronger style.
 */
package com.privinia.kopilca.ui.main

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import com.privinia.kopilca.ui.theme.KopilkaTheme
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

/**
 * График бюджета: столбики или линия тренда. В столбиках положительное значение рисуется цветом
 * дохода, отрицательное — цветом расхода; выбранная точка выделена, её подпись — акцентная.
 */
@Composable
fun BudgetChart(
    points: List<ChartPoint>,
    bars: Boolean,
    selected: Int,
    onSelect: (Int) -> Unit,
    modifier: Modifier = Modifier,
) {
    val ext = KopilkaTheme.colors
    val measurer = rememberTextMeasurer()
    val labelStyle = MaterialTheme.typography.labelSmall.copy(color = ext.muted)
    val labelStyleStrong = labelStyle.copy(color = ext.income, fontWeight = FontWeight.SemiBold)
    // The gesture handlers are restarted only when points.size changes, so they read the latest
    // onSelect through this state rather than the callback captured when they started.
    val select by rememberUpdatedState(onSelect)

    Canvas(
        modifier = modifier
            .then(
                if (points.isEmpty()) {
                    // An empty list gets no gesture handlers. indexAt would divide by a zero count
                    // there, and coerceIn(0, -1) throws.
                    Modifier
                } else {
                    Modifier
                        .pointerInput(points.size) {
                            detectTapGestures { offset ->
                                select(indexAt(size, points, offset.x))
                            }
                        }
                        .pointerInput(points.size) {
                            detectHorizontalDragGestures(
                                onDragStart = { offset -> select(indexAt(size, points, offset.x)) },
                                onHorizontalDrag = { change, _ ->
                                    change.consume()
                                    select(indexAt(size, points, change.position.x))
                                },
                            )
                        }
                },
            ),
    ) {
        // This early return also keeps ys.max() and ys.min() below from throwing on an empty list.
        if (points.isEmpty()) return@Canvas

        val padTop = 6.dp.toPx()
        val padBottom = 18.dp.toPx()   // место под подписи оси
        val plotH = size.height - padTop - padBottom

        val ys = points.map { it.balanceMinor }
        // stepY is the margin added above and below the data, and it is always at least 1, so hi -
        // lo is never zero. For values 1000..7000 the span is 6000, giving max(1000, 140) = 1000,
        // so lo = 0 and hi = 8000. For equal values of 500 the span is 0, giving max(0, 10) = 10.
        val stepY = (ys.max() - ys.min()).let { span ->
            // немного воздуха сверху/снизу, чтобы самый высокий столбик не упирался
            max(span / 6, max(max(ys.max(), 1L) / 50, 1L))
        }
        val lo = ys.min() - stepY
        val hi = ys.max() + stepY

        // Maps lo to the bottom of the plot area (padTop + plotH) and hi to padTop. The label
        // strip lies below that.
        fun barY(value: Long) = padTop + plotH * (1f - ((value - lo).toFloat() / (hi - lo)))

        // нулевая ось поперёк
        val axisY = barY(0L.coerceIn(lo, hi))
        drawLine(
            color = ext.muted.copy(alpha = 0.18f),
            start = Offset(0f, axisY),
            end = Offset(size.width, axisY),
            strokeWidth = 1.dp.toPx(),
        )

        val barWidth = size.width / points.size
        fun barX(i: Int) = i * barWidth + barWidth / 2f
        // An out-of-range index from the caller still draws the nearest end point instead of
        // failing.
        val sel = selected.coerceIn(0, points.lastIndex)

        if (bars) {
            // режим «Столбики»
            val barW = min(barWidth * 0.56f, 24.dp.toPx())
            points.forEachIndexed { i, p ->
                val cx = barX(i)
                val top = barY(p.balanceMinor)
                // Each bar spans from the value to the axis. Positive bars rise above the axis,
                // and negative bars hang below it with y1 = axisY.
                val y1 = min(top, axisY)
                val hbar = max(abs(axisY - top), 2.dp.toPx())   // даже нулевой день виден тонкой нулевой чертой
                // A zero balance counts as income for its colour.
                val base = if (p.balanceMinor >= 0) ext.income else ext.expense
                drawRoundRect(
                    color = if (i == sel) base else base.copy(alpha = 0.35f),
                    topLeft = Offset(cx - barW / 2f, y1),
                    size = Size(barW, hbar),
                    cornerRadius = CornerRadius(min(barW / 2f, 4.dp.toPx())),
                )
            }
        } else {
            // режим «Линия» — линия тренда с заливкой, выбранная точка — с меткой.
            // Горизонтальные отступы — по полшага, чтобы крайние точки оставались внутри холста.
            val stepX = barWidth
            // Same formula as barX, so the shared label code below lines up with these points.
            fun lineX(i: Int) = stepX * i.toFloat() + stepX / 2f
            val path = Path()
            points.forEachIndexed { i, p ->
                val x = lineX(i)
                val y = barY(p.balanceMinor)
                if (i == 0) path.moveTo(x, y) else path.lineTo(x, y)
            }
            // Заливка под линией — до нулевой оси.
            val fill = Path().apply {
                // The fill closes the line down to the axis at both ends. Where the line dips
                // below zero, the filled area lies above the line.
                addPath(path)
                lineTo(lineX(points.lastIndex), axisY)
                lineTo(lineX(0), axisY)
                close()
            }
            drawPath(
                fill,
                Brush.verticalGradient(listOf(ext.income.copy(alpha = 0.18f), ext.income.copy(alpha = 0f))),
            )
            drawPath(
                path,
                color = ext.income,
                style = Stroke(width = 2.dp.toPx(), cap = StrokeCap.Round, join = StrokeJoin.Round),
            )
            // Выбранная точка — с меткой; пунктирная направляющая не рисуется у последней точки
            val selX = lineX(sel)
            val selY = barY(points[sel].balanceMinor)
            val selectedPoint = Offset(selX, selY)
            // The dashed guide runs from the top of the canvas through the point down to the axis.
            if (sel != points.lastIndex) {
                drawLine(
                    color = ext.muted.copy(alpha = 0.35f),
                    start = selectedPoint.copy(y = 0f),
                    end = Offset(selX, axisY),
                    strokeWidth = 1.dp.toPx(),
                    pathEffect = PathEffect.dashPathEffect(floatArrayOf(6.dp.toPx(), 4.dp.toPx()), 0f),
                )
            }
            drawCircle(color = ext.income.copy(alpha = 0.18f), radius = 8.dp.toPx(), center = selectedPoint)
            drawCircle(color = ext.income, radius = 4.dp.toPx(), center = selectedPoint)
        }

        // Подписи под осью: при большом числе точек — не каждая, чтобы не слипались.
        val every = when {
            // Example: 20 points label every 5th one, and 60 points label every 10th one.
            points.size <= 12 -> 1            // до 12 точек — все подписи
            points.size <= 31 -> 5            // до 31 точки — каждая пятая
            else -> points.size / 6
        }
        // подписи ближе этого расстояния к выбранной точке пропускаются, чтобы не слипались с её подписью
        val collisionGap = max(every / 2, if (every > 1) 2 else 0)
        points.forEachIndexed { i, p ->
            val isLast = i == points.lastIndex
            // The selected label is skipped here and drawn afterwards. Multiples of every and the
            // last point qualify. A regular label closer than every / 2 to the last one is
            // dropped. For 20 points (every 5, lastIndex 19, sel 10), labels 0, 5, 15 and 19 are
            // drawn. 15 stays because 19 - 15 = 4 ≥ 2, and it is more than 2 away from 10.
            if (i != sel && (i % every == 0 || isLast) &&
                (isLast || every <= 1 || points.lastIndex - i >= every / 2) &&
                (every <= 1 || abs(i - sel) > collisionGap)
            ) {
                val tl = measurer.measure(p.label, labelStyle)
                drawText(
                    tl,
                    topLeft = Offset(
                        (barX(i) - tl.size.width / 2).coerceIn(0f, size.width - tl.size.width),
                        size.height - tl.size.height,
                    ),
                )
            }
        }
        // подпись выбранной точки
        val tl = measurer.measure(points[sel].label, labelStyleStrong)
        drawText(
            tl,
            topLeft = Offset(
                (barX(sel) - tl.size.width / 2).coerceIn(0f, size.width - tl.size.width),
                size.height - tl.size.height,
            ),
        )
    }
}

/**
 * Turns a touch x into a slot index. For width 300 and 3 points the slot is 100, so x = 130 gives
 * 1. Positions past either edge clamp to the first or last index.
 */
private fun indexAt(size: IntSize, points: List<ChartPoint>, x: Float): Int {
    val barWidth = size.width.toFloat() / points.size
    return (x / barWidth).toInt().coerceIn(0, points.lastIndex)
}
