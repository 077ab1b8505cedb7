package com.cymera.chatwidget.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.cymera.chatwidget.domain.model.CollectionFieldState
import com.cymera.chatwidget.ui.theme.LocalWidgetThemePalette

// A select field that shows the chosen option labels and opens a dropdown menu of the field's options.
@Composable
private fun CollectionSelectField(
    field: CollectionFieldState,
    value: Any?,
    error: String?,
    style: CollectionOverlayStyleState,
    onValueChange: (Any?) -> Unit
) {
    val expanded = remember { mutableStateOf(false) }
    val focusedState = remember { mutableStateOf(false) }
    // Normalizes the value to string ids. A list drops null entries, null gives no ids, and any
    // other value becomes one id unless its text is empty. For example, listOf(3, null) gives
    // ["3"].
    val selectedIds = when (value) {
        is Iterable<*> -> value.mapNotNull { it?.toString() }
        null -> emptyList()
        else -> value.toString().takeIf { it.isNotEmpty() }?.let { listOf(it) }.orEmpty()
    }
    // Labels follow the option order, not the selection order. Ids that match no option are left
    // out of the text.
    val selectedText = field.select_content
        .filter { option -> selectedIds.contains(option.id) }
        .joinToString(", ") { it.value }
    // The field looks focused while the menu is open and after a tap, until the menu is dismissed.
    val focused = focusedState.value || expanded.value
    val state = collectionFieldVisualState(field, error, focused)
    Box {
        CollectionFieldContainer(state, style, Modifier.clickable {
            expanded.value = true
            focusedState.value = true
        }) {
            CollectionFieldPrefix("*")
            Text(
                text = selectedText.ifEmpty { field.label },
                modifier = Modifier.weight(1f),
                color = Color(if (selectedText.isEmpty()) 0xFF4E5969 else 0xFF1D2129),
                fontSize = 14.sp,
                lineHeight = 20.sp,
                letterSpacing = 0.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            Text(
                text = "v",
                color = Color(0xFF86909C),
                fontSize = 12.sp,
                lineHeight = 16.sp,
                letterSpacing = 0.sp
            )
        }
        DropdownMenu(
            expanded = expanded.value,
            onDismissRequest = {
                expanded.value = false
                focusedState.value = false
            },
            modifier = Modifier.heightIn(max = 240.dp)
        ) {
            field.select_content.forEach { option ->
                val selected = selectedIds.contains(option.id)
                DropdownMenuItem(
                    text = {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text(option.value, modifier = Modifier.weight(1f), maxLines = 1, overflow = TextOverflow.Ellipsis)
                            if (selected) Text("✓", color = LocalWidgetThemePalette.current.normal)
                        }
                    },
                    onClick = { selectOption(field, onValueChange, selected, selectedIds, option, expanded, focusedState) }
                )
            }
        }
    }
    CollectionErrorText(error, style)
}
