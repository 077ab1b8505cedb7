/*
 * Draws one row of a lazy message list by index: a time divider for time nodes, or a message
 * bubble for nodes that carry a message. The item list and every flag and callback are captured at
 * construction and passed unchanged to the bubble. Media taps are the exception, since they are
 * turned into preview targets here. Each target is first offered to mediaPreviewOpener, and the
 * shared previewTargetState is then set from that result.
 */
package com.cymera.chatwidget.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.cymera.chatwidget.core.StreamCurrentInfo
import com.cymera.chatwidget.domain.model.MessageItem

/**
 * Implements the item-content function type, so one object can be handed to a lazy list instead of
 * a lambda.
 */
internal class MessageListItemContent(
    private val items: List<MessageRenderNode>,
    private val streamInfo: StreamCurrentInfo,
    private val isStreamSending: Boolean,
    private val isStopStream: Boolean,
    private val showSenderName: Boolean,
    private val withdrawRecord: Boolean,
    private val onRetryMessage: (MessageItem) -> Unit,
    private val onAdvanceStreamMessage: (MessageItem) -> Unit,
    private val onLikeMessage: (MessageItem, String, String) -> Unit,
    private val onPostbackMessage: (MessageItem, String, String) -> Unit,
    private val onQuickReplyMessage: (MessageItem, String, String, String) -> Unit,
    private val onAiReplyQuestion: (MessageItem, String, String) -> Unit,
    private val onEvalutionMessage: (MessageItem, String) -> Unit,
    private val onPromotionalCardMessage: (MessageItem, String, String, String) -> Unit,
    private val language: String,
    private val mediaPreviewOpener: (MediaPreviewTarget) -> Boolean,
    private val previewTargetState: MutableState<MediaPreviewTarget?>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // index must lie within items, because the list is read directly.
        val node = items[index]
        // The type is checked first, so a time node is drawn as a divider even if it also holds a
        // message.
        if (node.type == MessageRenderNodeType.Time) {
            TimeDivider(node.timestamp)
        } else if (node.message != null) {
            MessageBubble(
                message = node.message,
                streamInfo = streamInfo,
                isStreamSending = isStreamSending,
                isStopStream = isStopStream,
                showSenderName = showSenderName,
                withdrawRecord = withdrawRecord,
                onRetry = onRetryMessage,
                onAdvanceStream = onAdvanceStreamMessage,
                onLike = onLikeMessage,
                onPostback = onPostbackMessage,
                onQuickReply = onQuickReplyMessage,
                onAiReplyQuestion = onAiReplyQuestion,
                onEvalution = onEvalutionMessage,
                onPromotionalCard = onPromotionalCardMessage,
                language = language,
                onOpenMedia = { type, url ->
                    val target = when (type) {
                        "image" -> MediaPreviewTarget.Image(url)
                        "video" -> MediaPreviewTarget.Video(url)
                        else -> null
                    }
                    if (target != null) {
                        // Reached only for "image" or "video"; any other media type string leaves
                        // both the opener and the preview state untouched.
                        val handledExternally = mediaPreviewOpener(target)
                        // Writing the shared state recomposes whatever reads previewTargetState;
                        // the stored value depends on whether the opener reported handling the
                        // target.
                        previewTargetState.value =
                            messageListPreviewTargetAfterOpen(
                                target = target,
                                handledExternally = handledExternally,
                            )
                    }
                },
            )
        }
    }
}
