package com.cymera.chatwidget.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.cymera.chatwidget.domain.model.collectionAreaOptions
import com.cymera.chatwidget.ui.theme.LocalWidgetThemePalette

/**
 * Caps typed area text. For example, a pasted 40-character string keeps its first 30 characters.
 */
private const val COLLECTION_MAX_AREA_LENGTH: Int = 30

// Text field for the dialing area, with a dropdown of matching area options.
@Composable
private fun CollectionAreaSelector(
    area: String,
    onAreaChange: (String) -> Unit,
    onFocusChange: (Boolean) -> Unit,
    modifier: Modifier = Modifier
) {
    var expanded by remember { mutableStateOf(false) }
    // The draft is rebuilt from area whenever the committed area changes, so an outside update
    // replaces any unsaved typing.
    var areaInput by remember(area) { mutableStateOf(area) }
    val currentText = areaInput
    // Options are recomputed only when the draft changes, and at most 50 are shown to keep the
    // menu short.
    val options = remember(currentText) { collectionAreaOptions(currentText).take(50) }
    val language = LocalChatLanguage.current
    Box(modifier = modifier, contentAlignment = Alignment.TopStart) {
        val openSelector = remember(onFocusChange) {
            {
                expanded = true
                onFocusChange(true)
            }
        }
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(32.dp)
                .clickable(onClick = openSelector)
                .padding(horizontal = 10.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = "+",
                color = Color(0xFF86909C),
                fontSize = 14.sp,
                letterSpacing = 0.sp,
                lineHeight = 20.sp
            )
            Spacer(modifier = Modifier.width(6.dp))
            // While the menu is closed the field shows the committed area, not the draft, so text
            // typed and then dismissed is not displayed.
            BasicTextField(
                value = if (expanded) areaInput else area,
                onValueChange = remember(areaInput) {
                    { value: String ->
                        areaInput = value.take(COLLECTION_MAX_AREA_LENGTH)
                        // Any edit reopens the menu so the filtered options stay visible while
                        // typing.
                        expanded = true
                    }
                },
                modifier = Modifier
                    .weight(1f)
                    .onFocusChanged { focusState ->
                        onFocusChange(focusState.isFocused)
                        // Gaining focus opens the menu. Losing focus only reports false and leaves
                        // closing to dismissal or selection.
                        if (focusState.isFocused) expanded = true
                    },
                singleLine = true,
                textStyle = collectionInputTextStyle(),
                cursorBrush = SolidColor(LocalWidgetThemePalette.current.normal),
                decorationBox = { innerTextField ->
                    Box(contentAlignment = Alignment.CenterStart) {
                        // Checks the same text the field is showing, so the placeholder appears
                        // only when that text is blank.
                        if ((if (expanded) areaInput else area).isBlank()) {
                            CollectionText(
                                text = SourceUi.text(LocalChatLanguage.current, "area_placeholder"),
                                color = LocalWidgetThemePalette.current.normal.copy(alpha = 0.54f),
                                fontSize = 14.sp
                            )
                        }
                        innerTextField()
                    }
                }
            )
        }
        DropdownMenu(
            expanded = expanded,
            onDismissRequest = remember(areaInput, area, onFocusChange) {
                {
                    expanded = false
                    // Dismissing discards the draft and restores the committed area. Only choosing
                    // an option calls onAreaChange, so typed text alone is never committed.
                    areaInput = area
                    onFocusChange(false)
                }
            },
            modifier = Modifier.heightIn(max = 240.dp),
            content = {
                options.forEach { option ->
                    DropdownMenuItem(
                        text = {
                            Text(
                                text = collectionAreaOptionLabel(option, language),
                                color = LocalWidgetThemePalette.current.normal,
                                fontSize = 14.sp
                            )
                        },
                        onClick = {
                            onAreaChange(collectionAreaOptionValue(option))
                            areaInput = collectionAreaOptionValue(option)
                            expanded = false
                            onFocusChange(false)
                        }
                    )
                }
            }
        )
    }
}
