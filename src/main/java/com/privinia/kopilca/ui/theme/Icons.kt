package com.privinia.kopilca.ui.theme

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalContentColor
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp

/**
 * [Glyph] — иконка заданного размера в dp; по умолчанию окрашена текущим цветом контента.
 */
@Composable
fun Glyph(
    icon: ImageVector,
    sizeDp: Int = 20,
    tint: Color = LocalContentColor.current,
    description: String? = null,
) = Icon(
    icon,
    contentDescription = description,
    modifier = Modifier.size(sizeDp.dp),
    tint = tint,
)
