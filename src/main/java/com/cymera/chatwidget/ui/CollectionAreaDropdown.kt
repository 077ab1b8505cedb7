/*
 * Composable pieces of an area picker share the caller's `expanded` and `selectedText` states. The
 * field content reads both to decide what to show. Choosing an item writes the option's value into
 * `selectedText`, closes `expanded` and tells the caller through `onExpandedChange`. The dismiss
 * path instead resets the text to the default area before closing.
 */
package com.cymera.chatwidget.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp
import com.cymera.chatwidget.domain.model.CollectionAreaOption

// Content of the area field: shows a placeholder while the displayed text is empty.
@Composable
internal fun areaFieldContent(
    defaultArea: String,
    expanded: MutableState<Boolean>,
    selectedText: MutableState<String>,
    innerTextField: @Composable () -> Unit,
) {
    // When collapsed, the field shows `defaultArea` whatever `selectedText` holds. For example,
    // with text "North" and default "", it shows "" and the placeholder appears.
    val displayText = if (isAreaExpanded(expanded)) areaSelectedText(selectedText) else defaultArea
    Box(contentAlignment = Alignment.CenterStart) {
        if (displayText.isEmpty()) {
            Text(
                text = chatText(LocalChatLanguage.current, "label.area"),
                color = Color(0xFF4E5969),
                fontSize = 14.sp,
                letterSpacing = 0.sp,
                lineHeight = 20.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        // Drawn after the placeholder in the same Box, so the editable text sits over it at the
        // same start alignment.
        innerTextField()
    }
}

/**
 * Local state is closed and reset before the caller is told, so its callback runs after both
 * updates.
 */
private fun dismissAreaSelection(
    defaultArea: String,
    onExpandedChange: (Boolean) -> Unit,
    expanded: MutableState<Boolean>,
    selectedText: MutableState<String>,
) {
    setAreaExpanded(expanded, false)
    setAreaSelectedText(selectedText, defaultArea)
    onExpandedChange(false)
}

@Composable
internal fun ColumnScope.areaDropdownItems(
    options: List<CollectionAreaOption>,
    onAreaSelected: (String) -> Unit,
    onExpandedChange: (Boolean) -> Unit,
    selectedText: MutableState<String>,
    expanded: MutableState<Boolean>,
    defaultArea: String,
) {
    // Items show the localized label but store `option.selectionValue`, so the expanded field
    // shows the raw value.
    options.forEach { option ->
        DropdownMenuItem(
            text = {
                Text(
                    localizedCollectionAreaDisplayText(option, defaultArea),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            },
            onClick = {
                onAreaSelected(option.selectionValue)
                setAreaSelectedText(selectedText, option.selectionValue)
                setAreaExpanded(expanded, false)
                onExpandedChange(false)
            },
        )
    }
}
