/*
 * Animates the list to its newest row after re-enabling sticky bottom and clearing the new-message
 * flag.
 */
package com.cymera.chatwidget.ui

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState

internal suspend fun scrollToLatestMessage(
    showRobotTyping: Boolean,
    renderNodes: List<MessageRenderNode>,
    listState: LazyListState,
    stickyBottomEnabled: MutableState<Boolean>,
    hasNewMessage: MutableState<Boolean>,
    programmaticScrollInProgress: MutableState<Boolean>,
) {
    stickyBottomEnabled.value = true
    hasNewMessage.value = false
    // The robot typing row, when shown, follows the last render node.
    val targetIndex = if (showRobotTyping) renderNodes.size else renderNodes.lastIndex
    // For example, 3 nodes with typing shown target index 3, while an empty list without typing
    // gives -1 and skips the scroll, although both flags are still reset.
    if (targetIndex < 0) return
    programmaticScrollInProgress.value = true
    try {
        listState.animateScrollToItem(targetIndex)
    } finally {
        // This runs even if the animation is cancelled.
        programmaticScrollInProgress.value = false
    }
}
