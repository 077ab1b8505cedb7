package com.cymera.chatwidget.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.cymera.chatwidget.domain.model.CollectionFieldState

// Fixed-height line below a field; shows the error text when there is one, keeps the space otherwise.
@Composable
private fun CollectionErrorText(s: String?, state: CollectionOverlayStyleState) {
    Box(modifier = Modifier.fillMaxWidth().height(20.dp), contentAlignment = Alignment.CenterStart) {
        if (s != null) {
            // One line with ellipsis keeps a long message inside the 20dp box instead of pushing
            // later fields down.
            Text(text = s, color = Color(state.errorTextColorArgb), fontSize = 12.sp, letterSpacing = 0.sp, lineHeight = 12.sp, overflow = TextOverflow.Ellipsis, maxLines = 1)
        }
    }
}

/**
 * Any key not listed, including custom fields, gets "*".
 */
private fun collectionFieldPrefix(field: CollectionFieldState): String {
    return when (field.key) {
        "name" -> "N"
        "email" -> "@"
        "phone" -> "+"
        "company" -> "C"
        else -> "*"
    }
}

private fun collectionKeyboardType(field: CollectionFieldState): KeyboardType {
    // Key checks come before the field_type check, so an email or phone field with field_type "3"
    // still gets the Email or Phone keyboard.
    return when {
        field.key == "email" -> KeyboardType.Email
        field.key == "phone" -> KeyboardType.Phone
        field.field_type == "3" -> KeyboardType.Number
        else -> KeyboardType.Text
    }
}

private fun collectionInputTextStyle(): TextStyle = TextStyle(
    color = Color(0xFF1D2129),
    fontSize = 14.sp,
    lineHeight = 20.sp,
    letterSpacing = 0.sp,
)

private fun setCollectionOverlayString(state: MutableState<String>, s: String) {
    state.value = s
}

/**
 * Replaces the whole map; entries from the previous value are not merged in.
 */
private fun setCollectionOverlayMap(state: MutableState<Map<String, String>>, map: Map<String, String>) {
    state.value = map
}

private fun setAreaSelectorString(state: MutableState<String>, s: String) {
    state.value = s
}
