package com.cymera.chatwidget.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

// Dropdown entries for the upload actions; picking one closes the menu before handing the action on.
@Composable
private fun ColumnScope.chatInputToolRowMenuItems(
    list: List<ChatUploadAction>,
    onExpandedChange: (Boolean) -> Unit,
    onPick: (ChatUploadAction) -> Unit,
    languageCode: String,
) {
    // Each row's click lambda is remembered per action and rebuilt only when a callback or the
    // action changes.
    list.forEach { action ->
        val handleClick = remember(onExpandedChange, onPick, action) {
            {
                onExpandedChange(false)
                onPick(action)
            }
        }
        DropdownMenuItem(
            text = { Text(chatUploadActionLabel(action, languageCode)) },
            leadingIcon = {
                SscTextBoxIcon(
                    ChatInputIconState(action.iconType, action.iconSizeDp),
                    Color(0xFF4E5969),
                )
            },
            onClick = handleClick,
        )
    }
}

/**
 * Circular send/stop button. It is enabled only when there is text to send or a stream to stop, so
 * with neither it shows the grey disabled colour and ignores taps.
 */
@Composable
private fun ChatInputSendButton(
    hasText: Boolean,
    isStreamSending: Boolean,
    paletteColor: Color,
    onStopStream: () -> Unit,
    onSend: () -> Unit,
    sizeDp: Int,
) {
    Button(
        onClick = remember(onStopStream, isStreamSending, hasText, onSend) {
            {
                // Streaming takes priority: while a reply streams, a tap stops it even if the box
                // holds text. Text is only sent once streaming has ended.
                if (isStreamSending) {
                    onStopStream()
                } else if (hasText) {
                    onSend()
                }
            }
        },
        modifier = Modifier.size(sizeDp.dp),
        enabled = hasText || isStreamSending,
        colors = ButtonDefaults.buttonColors(
            containerColor = paletteColor,
            contentColor = Color.White,
            disabledContainerColor = Color(0xFFEDEEF1),
            disabledContentColor = Color.White,
        ),
        contentPadding = PaddingValues(0.dp),
        shape = CircleShape,
    ) {
        // The icon follows isStreamSending, matching the action a tap performs.
        SscTextBoxIcon(
            chatInputSendIconState(isStreamSending),
            Color.White,
        )
    }
}

@Composable
private fun ChatInputToolButton(
    sizeDp: Int,
    onClick: () -> Unit,
    content: @Composable () -> Unit,
) {
    // Clip comes before clickable so the press indication is drawn inside the circle rather than
    // the square box.
    Box(
        modifier = Modifier
            .size(sizeDp.dp)
            .clip(CircleShape)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        content()
    }
}
