/*
 * Draws a horizontal, seemingly endless carousel of category icons in which the slot that stops at
 * the centre becomes the selection. The keys are the categories plus NEW_CATEGORY_KEY, repeated
 * LAPS times, and every virtual index maps back to a key by modulo. Three effects share the list
 * state and the ready flag in a fixed order. The first places the list at the start index once the
 * width is known. The second reports the centre key after each scroll ends. The third scrolls to a
 * selection changed from outside and records it in pendingProgrammatic so that the second effect
 * does not report it back; it also runs when the keys change, so the selection stays centred.
 */
package com.privinia.kopilca.ui.main

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.snapping.rememberSnapFlingBehavior
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.privinia.kopilca.data.model.Category
import com.privinia.kopilca.ui.Ru
import com.privinia.kopilca.ui.theme.CategoryIcons
import com.privinia.kopilca.ui.theme.Glyph
import com.privinia.kopilca.ui.theme.KopilkaIcons
import com.privinia.kopilca.ui.theme.KopilkaTheme
import com.privinia.kopilca.ui.theme.categoryColor

import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

import kotlin.math.abs

/** Сколько «кругов» по списку держим, чтобы прокрутка выглядела бесконечной. */
private const val LAPS = 2000

/** Зарезервированный ключ «виртуального» пункта — остановка на нём открывает создание категории. */
const val NEW_CATEGORY_KEY = "+new"

/** Ширина ячейки ленты: круг-иконка 52dp и подпись до двух строк. */
private val SLOT = 84.dp

/**
 * Calls onSelect with a category key, or onNew for the virtual item, only after a scroll settles.
 * It also scrolls itself when selected changes.
 */
@Composable
fun CategoryWheel(
    items: List<Category>,
    selected: String,
    onSelect: (String) -> Unit,
    onNew: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // An empty list would give a modulo by a one-slot key list that holds no category. Nothing is
    // drawn then.
    if (items.isEmpty()) return
    val colors = KopilkaTheme.colors
    // «+new» — обычный пункт ленты: остановка на нём вызывает onNew.
    val keys = items.map { it.key } + NEW_CATEGORY_KEY
    val itemsCount = keys.size
    val density = LocalDensity.current
    // Slot width in pixels, used below to turn pixel distances from the centre into slot units.
    val slotPx = with(density) { SLOT.toPx() }

    // Стартуем посреди длинного списка, на выбранной категории.
    val startIndex = remember(itemsCount) {
        // With 5 categories, itemsCount is 6 and the start is 6*2000/2 + index = 6000 + index. An
        // unknown selected key gives -1, which is raised to 0. The value is keyed only on
        // itemsCount, so a new selected value does not reset it.
        itemsCount * LAPS / 2 + keys.indexOf(selected).coerceAtLeast(0)
    }
    // The initial index is used only when the state is first created. Exact centring is done later
    // by the first effect.
    val listState = rememberLazyListState(initialFirstVisibleItemIndex = startIndex)
    val scope = rememberCoroutineScope()

    // This stays 0 until onSizeChanged reports the Box width, and the effects wait for it.
    var containerWidth by remember { mutableIntStateOf(0) }
    // Индекс ячейки, ближайшей к центру видимой области.
    val centerIndex by remember {
        // The value is recomputed from layoutInfo, but only changes in the nearest index notify
        // readers. When no items are visible, the start index is used instead.
        derivedStateOf {
            val info = listState.layoutInfo
            val viewportCenter = (info.viewportStartOffset + info.viewportEndOffset) / 2f
            info.visibleItemsInfo
                .minByOrNull { abs(it.offset + it.size / 2f - viewportCenter) }
                ?.index ?: startIndex
        }
    }

    // Чтобы любая ячейка могла встать строго в центр, по краям добавляем паддинг ≈ (ширина − SLOT)/2.
    val sidePadding = with(density) { ((containerWidth - slotPx) / 2f).coerceAtLeast(0f).toDp() }

    // Лента не готова, пока верстка не измерена (ширина) и стартовая раскладка не применилась
    // (beforeContentPadding > 0).
    var ready by remember { mutableStateOf(false) }
    // Ключ, к которому мы сами прокручиваем программно (LaunchedEffect ниже),
    // чтобы автопрокрутка к выбранному ключу не вызывала onSelect(selected) повторно.
    val pendingProgrammatic = remember { arrayOf<String?>(null) }

    // ── Первое позиционирование без анимации и готовность ленты ──
    LaunchedEffect(containerWidth) {
        // Once ready is true, a later width change does not jump the list back to the start index.
        if (containerWidth <= 0 || ready) return@LaunchedEffect
        // Waits until the side padding has reached the layout. When the container is no wider than
        // a slot, the padding stays 0 and would never become positive, so that case also ends the
        // wait.
        snapshotFlow { listState.layoutInfo.beforeContentPadding }
            .first { it > 0 || containerWidth <= slotPx }
        // With the padding in place, scrolling the item to the start of the content area places it
        // at the centre.
        listState.scrollToItem(startIndex)
        // This unlocks the two effects below. Without it, they would run against an unmeasured
        // list.
        ready = true
    }

    // ── Смена центральной ячейки после прокрутки → onSelect или onNew ──
    // The collector below outlives recompositions, so it calls the latest callbacks.
    val latestOnSelect by rememberUpdatedState(onSelect)
    val latestOnNew by rememberUpdatedState(onNew)
    LaunchedEffect(listState, keys, ready) {
        // The collector restarts when ready or the keys change, so a stop folds onto the current keys.
        if (!ready) return@LaunchedEffect
        // Срабатываем только после завершения прокрутки.
        var moved = false
        // The pair is emitted only when the scroll flag or the centre slot changes.
        snapshotFlow { listState.isScrollInProgress to centerIndex }
            .distinctUntilChanged()
            .collect { (scrolling, centerItem) ->
                if (scrolling) {
                    // This marks that a real scroll took place. A later idle emission then counts
                    // as a stop.
                    moved = true
                    return@collect
                }
                // The first idle emission, made before any scroll, is ignored.
                if (!moved) return@collect
                moved = false
                // The virtual index is folded back onto keys. For example, 6003 with 6 keys gives
                // keys[3].
                val key = keys[((centerItem % itemsCount) + itemsCount) % itemsCount]
                // The pending key is used up at every stop, whether or not it matches.
                val expected = pendingProgrammatic[0]
                pendingProgrammatic[0] = null
                // A stop on the key that the third effect scrolled to was caused by this code, so
                // selected is not sent back.
                if (expected != null && expected == key) return@collect
                if (key == NEW_CATEGORY_KEY) latestOnNew() else latestOnSelect(key)
            }
    }

    // ── Если выбранную категорию поменяли снаружи — докручиваем к нужной ячейке кратчайшим путём ──
    LaunchedEffect(selected, ready, keys) {
        if (!ready) return@LaunchedEffect
        // The current key slot is taken from the first visible index.
        val first = listState.firstVisibleItemIndex
        val current = ((first % itemsCount) + itemsCount) % itemsCount
        val target = keys.indexOf(selected)
        // Nothing is done for an unknown key, for a key already in place, or while the user is
        // still scrolling.
        if (target < 0 || target == current || listState.isScrollInProgress) return@LaunchedEffect
        // The shortest way round the ring is chosen. For example, with 6 keys, current 5 and
        // target 0, diff is -5, which is below -3, so it becomes +1.
        var diff = target - current
        if (diff > itemsCount / 2) diff -= itemsCount
        if (diff < -itemsCount / 2) diff += itemsCount
        pendingProgrammatic[0] = selected   // программная прокрутка, не ввод пользователя
        // This animated scroll ends with a stop that the second effect sees and then skips because
        // of pendingProgrammatic.
        listState.animateScrollToItem(first + diff)
    }

    // Flings settle on item boundaries, so each stop leaves exactly one slot at the centre.
    val flingBehavior = rememberSnapFlingBehavior(lazyListState = listState)

    // Offscreen compositing keeps the DstIn gradient applied to this layer alone. Both edges then
    // fade to transparent without punching through what lies behind.
    Box(
        modifier
            .fillMaxWidth()
            .height(122.dp)
            .onSizeChanged { containerWidth = it.width }
            .graphicsLayer { compositingStrategy = CompositingStrategy.Offscreen }
            .drawWithContent {
                // The content must be drawn first, because DstIn keeps what is already drawn
                // wherever the gradient is opaque.
                drawContent()
                drawRect(
                    brush = Brush.horizontalGradient(
                        0f to Color.Transparent,
                        0.22f to Color.Black,
                        0.78f to Color.Black,
                        1f to Color.Transparent,
                    ),
                    blendMode = BlendMode.DstIn,
                )
            },
    ) {
        LazyRow(
            state = listState,
            contentPadding = PaddingValues(horizontal = sidePadding),
            verticalAlignment = Alignment.Top,   // все ячейки и подписи выровнены по верху
            flingBehavior = flingBehavior,
            modifier = Modifier.fillMaxWidth(),
        ) {
            // With 6 keys, this yields 12000 virtual items. The key is chosen as virtualIndex
            // modulo itemsCount.
            items(itemsCount * LAPS) { virtualIndex ->
                val key = keys[virtualIndex % itemsCount]

                // Reading layoutInfo here recomposes slots as the list scrolls, which updates
                // their size, drop and fade.
                val info = listState.layoutInfo
                val center = (info.viewportStartOffset + info.viewportEndOffset) / 2f
                val itemInfo = info.visibleItemsInfo.firstOrNull { it.index == virtualIndex }
                // The distance is measured in slot widths. A slot that is not yet laid out is
                // treated as 3 slots away.
                val distSlots =
                    if (itemInfo != null) abs(itemInfo.offset + itemInfo.size / 2f - center) / slotPx
                    else 3f
                // The factor is capped at 3. Scale is then 1.25 at 0, 1.05 at 1 and 0.65 at 3.
                val factor = abs(distSlots).coerceAtMost(3f)
                // Колесо: ячейка по центру — крупная, остальные уменьшаются до 60%;
                // заметнее опускаются и чуть бледнеют при удалении от центра.
                val scale = (1.25f - 0.2f * factor).coerceAtLeast(0.6f)
                // The drop grows with the square of the factor: 7dp at 1, 28dp at 2 and 63dp at 3,
                // converted to pixels.
                val fall = factor * factor * 7f * density.density
                // The fade gives 0.82 at factor 1 and 0.46 at factor 3.
                val alpha = (1f - factor * 0.18f).coerceAtLeast(0.35f)

                // A tap scrolls that slot to the centre, and selection follows through the second
                // effect once the scroll ends.
                Column(
                    Modifier
                        .width(SLOT)
                        .graphicsLayer { translationY = fall; this.alpha = alpha }
                        .clickable { scope.launch { listState.animateScrollToItem(virtualIndex) } }
                        .padding(top = 8.dp),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // The slot is central when its middle lies within half a slot of the viewport
                    // centre.
                    val isCentral = distSlots < 0.5f
                    val isNew = key == NEW_CATEGORY_KEY
                    val bg = if (isNew) colors.card
                             else categoryColor(key).copy(alpha = if (colors.isDark) 0.22f else 0.15f)
                    Box(
                        Modifier
                            .graphicsLayer {
                                scaleX = scale; scaleY = scale
                                // Scaling from the top centre makes the circle grow downwards, so
                                // the tops of all slots stay aligned.
                                transformOrigin = TransformOrigin(0.5f, 0f)
                            }
                            .size(52.dp)
                            .clip(CircleShape)
                            .background(bg)
                            .then(
                                if (isCentral) Modifier.border(
                                    width = 2.dp,
                                    color = if (isNew) colors.income else categoryColor(key),
                                    shape = CircleShape,
                                ) else Modifier,
                            ),
                        contentAlignment = Alignment.Center,
                    ) {
                        if (isNew) {
                            Glyph(KopilkaIcons.add, 28, colors.income)
                        } else {
                            Icon(
                                CategoryIcons.of(key), null,
                                Modifier.size(26.dp), tint = categoryColor(key),
                            )
                        }
                    }
                    // The top padding adds back what the circle gained beyond 52dp. At scale 1.25
                    // it is 4 + 13 = 17dp, so the label clears the enlarged circle. Scales below 1
                    // add nothing.
                    Text(
                        text = if (isNew) Ru.CATEGORY_NEW_CHIP
                               else items.first { it.key == key }.title,
                        modifier = Modifier.padding(
                            start = 2.dp,
                            top = 4.dp + 52.dp * (scale - 1f).coerceAtLeast(0f),
                            end = 2.dp,
                        ),
                        style = MaterialTheme.typography.labelSmall,
                        fontWeight = if (isCentral) FontWeight.SemiBold else FontWeight.Normal,
                        maxLines = 2,
                        textAlign = TextAlign.Center, overflow = TextOverflow.Ellipsis,
                    )
                }
            }
        }
    }
}
