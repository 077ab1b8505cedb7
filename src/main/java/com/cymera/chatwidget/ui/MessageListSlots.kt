/*
 * Wraps TypingBubble and MediaPreviewCloseIcon as stored lambdas so callers can pass them as
 * slots; the first needs a LazyItemScope receiver.
 */
package com.cymera.chatwidget.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

// Slot contents used by the message list.
object MessageListSlots {

    internal val typingBubble: @Composable LazyItemScope.() -> Unit = {
        TypingBubble()
    }

    internal val mediaPreviewCloseIcon: @Composable () -> Unit = {
        MediaPreviewCloseIcon()
    }
}
