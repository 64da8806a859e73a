/*
 * The app's plain controls: Segmented (one-of-N toggle), SoftField (filled text field), SoftSwitch,
 * SoftChip and SoftButton. Each is a Material3 component or a Row recoloured from
 * KopilkaTheme.colors: soft underlays instead of outlines, the income green for the active state.
 */
package com.privinia.kopilca.ui.theme

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Equal-width segments on a soft track; the selected one sits on a thumb-coloured pill.
 * [onSelect] fires on every tap, the selected segment included: callers rely on reselecting.
 */
@Composable
fun <T> Segmented(
    options: List<T>,
    selected: T,
    onSelect: (T) -> Unit,
    modifier: Modifier = Modifier,
    height: Dp = 44.dp,
    enabled: Boolean = true,
    label: @Composable (T) -> Unit,
) {
    val c = KopilkaTheme.colors
    Row(modifier.height(height).clip(CircleShape).background(c.soft).padding(3.dp)) {
        options.forEach { o ->
            Row(
                Modifier.weight(1f).fillMaxHeight().clip(CircleShape)
                    .background(if (o == selected) c.thumb else Color.Transparent)
                    .clickable(enabled) { onSelect(o) },
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically,
            ) { label(o) }
        }
    }
}

/** Filled text field on the card colour, without the underline. */
@Composable
fun SoftField(
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    textStyle: TextStyle = LocalTextStyle.current,
    label: (@Composable () -> Unit)? = null,
    placeholder: (@Composable () -> Unit)? = null,
    trailingIcon: (@Composable () -> Unit)? = null,
    suffix: (@Composable () -> Unit)? = null,
    supportingText: (@Composable () -> Unit)? = null,
    isError: Boolean = false,
    visualTransformation: VisualTransformation = VisualTransformation.None,
    keyboardOptions: KeyboardOptions = KeyboardOptions.Default,
    keyboardActions: KeyboardActions = KeyboardActions.Default,
    singleLine: Boolean = false,
) {
    val c = KopilkaTheme.colors
    TextField(
        value, onValueChange, modifier, enabled,
        textStyle = textStyle,
        label = label,
        placeholder = placeholder,
        trailingIcon = trailingIcon,
        suffix = suffix,
        supportingText = supportingText,
        isError = isError,
        visualTransformation = visualTransformation,
        keyboardOptions = keyboardOptions,
        keyboardActions = keyboardActions,
        singleLine = singleLine,
        shape = MaterialTheme.shapes.medium,
        colors = TextFieldDefaults.colors(
            focusedContainerColor = c.card,
            unfocusedContainerColor = c.card,
            disabledContainerColor = c.card,
            errorContainerColor = c.card,
            focusedIndicatorColor = Color.Transparent,
            unfocusedIndicatorColor = Color.Transparent,
            disabledIndicatorColor = Color.Transparent,
            errorIndicatorColor = Color.Transparent,
        ),
    )
}

/** Switch with an income-green track when on and a soft one when off. */
@Composable
fun SoftSwitch(checked: Boolean, onCheckedChange: (Boolean) -> Unit) {
    val c = KopilkaTheme.colors
    Switch(
        checked, onCheckedChange,
        colors = SwitchDefaults.colors(
            checkedTrackColor = c.income,
            checkedThumbColor = c.thumb,
            uncheckedTrackColor = c.soft,
            uncheckedThumbColor = c.muted,
            uncheckedBorderColor = Color.Transparent,
        ),
    )
}

/** Borderless pill chip: card colour, or a soft income tint when [selected]. */
@Composable
fun SoftChip(
    onClick: () -> Unit,
    label: @Composable () -> Unit,
    selected: Boolean = false,
    leadingIcon: (@Composable () -> Unit)? = null,
    trailing: (@Composable () -> Unit)? = null,
) {
    val c = KopilkaTheme.colors
    FilterChip(
        selected, onClick, label,
        leadingIcon = leadingIcon,
        trailingIcon = trailing,
        shape = CircleShape,
        colors = FilterChipDefaults.filterChipColors(
            containerColor = c.card,
            selectedContainerColor = c.incomeSoft,
            selectedLabelColor = c.income,
        ),
        border = null,
    )
}

/** Tonal button: income text on a soft income tint, for the secondary action next to a [Button]. */
@Composable
fun SoftButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    content: @Composable RowScope.() -> Unit,
) {
    val c = KopilkaTheme.colors
    Button(
        onClick, modifier,
        colors = ButtonDefaults.buttonColors(
            containerColor = c.incomeSoft,
            contentColor = c.income,
        ),
        content = content,
    )
}
