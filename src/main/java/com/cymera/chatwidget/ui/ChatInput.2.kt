package com.cymera.chatwidget.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * Tool row with optional upload and emoji buttons. The caller owns both menus' expanded flags;
 * this row only reports open and close through the callbacks.
 */
@Composable
private fun ChatInputToolRow(
    state: ChatInputStyleState,
    uploadActions: List<ChatUploadAction>,
    uploadEnabled: Boolean,
    uploadMenuExpanded: Boolean,
    language: String,
    onUploadMenuExpandedChange: (Boolean) -> Unit,
    onUploadButtonClick: () -> Unit,
    onUploadAction: (ChatUploadAction) -> Unit,
    emojiMenuExpanded: Boolean,
    onEmojiMenuExpandedChange: (Boolean) -> Unit,
    onEmojiSelected: (String) -> Unit,
) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(state.leftToolGapDp.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // With no upload actions, neither the button nor its menu is shown. With actions present
        // but uploads disabled, the button still shows and routes to onUploadButtonClick.
        if (uploadActions.isNotEmpty()) {
            // Wrapping the button and its DropdownMenu in one Box anchors the menu to this button.
            Box(contentAlignment = Alignment.TopStart) {
                // Opens the upload menu when uploads are enabled, otherwise defers to the plain button click.
                val toggleUploadMenu = remember(uploadEnabled, onUploadMenuExpandedChange, onUploadButtonClick) {
                    {
                        if (uploadEnabled) onUploadMenuExpandedChange(true) else onUploadButtonClick()
                    }
                }
                ChatInputToolButton(state.toolIconSizeDp, toggleUploadMenu) {
                    ChatUploadIcon(size = 20.dp, color = Color.Black)
                }
                // Remembered per callback so recompositions reuse the same dismiss lambda.
                val uploadMenuDismiss = remember(onUploadMenuExpandedChange) { { onUploadMenuExpandedChange(false) } }
                DropdownMenu(expanded = uploadMenuExpanded, onDismissRequest = uploadMenuDismiss) {
                    // Each item closes the menu before running its action, so the menu is
                    // collapsed whatever the action does next.
                    uploadActions.forEach { action ->
                        DropdownMenuItem(
                            text = { Text(action.name) },
                            onClick = {
                                onUploadMenuExpandedChange(false)
                                onUploadAction(action)
                            },
                        )
                    }
                }
            }
        }
        if (state.showEmojiButton) {
            Box(contentAlignment = Alignment.TopStart) {
                val openEmojiMenu = remember(onEmojiMenuExpandedChange) { { onEmojiMenuExpandedChange(true) } }
                ChatInputToolButton(state.toolIconSizeDp, openEmojiMenu) {
                    ChatEmojiIcon(size = 20.dp, color = Color.Black)
                }
                val emojiMenuDismiss = remember(onEmojiMenuExpandedChange) { { onEmojiMenuExpandedChange(false) } }
                // The emoji panel has a fixed size and background taken from the style state.
                DropdownMenu(
                    expanded = emojiMenuExpanded,
                    onDismissRequest = emojiMenuDismiss,
                    modifier = Modifier
                        .width(state.emojiPanelWidthDp.dp)
                        .height(state.emojiPanelHeightDp.dp)
                        .background(Color.White),
                ) {
                    EmojiPanel(state, onEmojiSelected)
                }
            }
        }
    }
}
