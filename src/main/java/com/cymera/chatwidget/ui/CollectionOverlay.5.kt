package com.cymera.chatwidget.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.cymera.chatwidget.domain.model.CollectionFieldState

@Composable
private fun CollectionTextField(
    field: CollectionFieldState,
    value: String,
    errorText: String?,
    style: CollectionOverlayStyleState,
    onValueChange: (String) -> Unit
) {
    // Focus is kept locally and is not hoisted, so it resets whenever this field leaves
    // composition.
    var focused by remember { mutableStateOf(false) }
    val visualState = collectionFieldVisualState(field, errorText, focused)

    CollectionFieldContainer(visualState, style) {
        CollectionFieldPrefix(collectionFieldPrefix(field))
        CollectionBasicInput(
            value = value,
            placeholder = field.label,
            keyboardType = collectionKeyboardType(field),
            onValueChange = onValueChange,
            onFocusChange = { focused = it },
            modifier = Modifier.weight(1f)
        )
    }
    CollectionErrorText(errorText, style)
}

@Composable
private fun CollectionPhoneField(
    field: CollectionFieldState,
    phoneValue: String,
    phoneArea: String,
    errorText: String?,
    style: CollectionOverlayStyleState,
    onPhoneAreaChange: (String) -> Unit,
    onPhoneValueChange: (String) -> Unit
) {
    // Both the area selector and the number input write this one flag, so the whole container
    // shows focus while either part has it. The last focus change reported wins.
    var focused by remember { mutableStateOf(false) }
    val visualState = collectionFieldVisualState(field, errorText, focused)

    CollectionFieldContainer(visualState, style) {
        CollectionAreaSelector(
            value = phoneArea,
            onValueChange = onPhoneAreaChange,
            onFocusChange = { focused = it },
            modifier = Modifier.width(120.dp)
        )
        // Thin divider between the area selector and the number input
        Box(
            modifier = Modifier
                .width(1.dp)
                .height(style.fieldHeightDp.dp)
                .background(Color.Black.copy(alpha = 0.08f))
        )
        // Only the number is passed through collectionNormalizeFieldInput before it reaches the
        // caller. The area value and the plain text field's value are handed up as typed.
        CollectionBasicInput(
            value = phoneValue,
            placeholder = field.label,
            keyboardType = KeyboardType.Phone,
            onValueChange = { raw -> onPhoneValueChange(collectionNormalizeFieldInput(field, raw)) },
            onFocusChange = { focused = it },
            modifier = Modifier
                .weight(1f)
                .padding(start = 10.dp)
        )
    }
    // The error text sits outside the bordered container, directly below it.
    CollectionErrorText(errorText, style)
}
