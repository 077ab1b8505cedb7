/*
 * Holds two icon lambdas for the chat input text box, each drawing an SscTextBoxIcon from its own
 * state in one shared fixed color.
 */
package com.cymera.chatwidget.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

// Icon slots of the chat input text box.
object ChatInputIcons {

    internal val emojiIcon: @Composable () -> Unit = {
        SscTextBoxIcon(chatInputEmojiIconState(), Color(0xFF4E5969))
    }

    internal val uploadIcon: @Composable () -> Unit = {
        SscTextBoxIcon(chatInputUploadIconState(), Color(0xFF4E5969))
    }
}
