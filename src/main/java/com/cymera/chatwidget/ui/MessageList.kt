package com.cymera.chatwidget.ui

import android.net.Uri
import android.widget.VideoView
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import com.cymera.chatwidget.core.CymeraRuntime
import com.cymera.chatwidget.core.CymeraUiState
import com.cymera.chatwidget.domain.model.MessageItem
import com.cymera.chatwidget.domain.model.isDisplayableMessage
import com.cymera.chatwidget.domain.model.sortMessageList
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.launch

private val MessageListStyle = MessageListStyleState(12, 12)
private val ReturnToBottomStyle = ReturnToBottomStyleState(32, 16, 12, 1, 20, 12)
private val MediaPreviewOverlayStyle = MediaPreviewOverlayStyleState(0.9f)

// A time divider is shown first and wherever two messages are more than five minutes apart.
private const val TIME_DIVIDER_GAP_MILLIS = 5 * 60 * 1000L

internal fun messageRenderNodes(messages: List<MessageItem>): List<MessageRenderNode> {
    val nodes = mutableListOf<MessageRenderNode>()
    var previousTime: Long? = null
    sortMessageList(messages).filter { isDisplayableMessage(it) }.forEach { message ->
        if (previousTime == null || message.created_time - previousTime!! > TIME_DIVIDER_GAP_MILLIS) {
            nodes += MessageRenderNode(MessageRenderNodeType.Time, "time_${message.created_time}", timestamp = message.created_time)
        }
        nodes += MessageRenderNode(MessageRenderNodeType.Message, message.c_m_id.ifEmpty { message.id }, message = message)
        previousTime = message.created_time
    }
    // A lazy list refuses two items with one key, so a repeated message is shown once.
    return nodes.distinctBy { it.key }
}

internal fun messageListPreviewTargetAfterOpen(target: MediaPreviewTarget, handledExternally: Boolean): MediaPreviewTarget? =
    if (handledExternally) null else target

private fun messageListBottomInfo(listState: LazyListState): MessageListBottomInfo {
    val layoutInfo = listState.layoutInfo
    val last = layoutInfo.visibleItemsInfo.lastOrNull() ?: return MessageListBottomInfo(true, 0)
    val distance = (last.offset + last.size - layoutInfo.viewportEndOffset + layoutInfo.afterContentPadding).coerceAtLeast(0)
    return MessageListBottomInfo(last.index == layoutInfo.totalItemsCount - 1 && distance <= 1, distance)
}

/**
 * The conversation: time dividers and bubbles, the typing row, a return-to-bottom button that
 * tells of new messages while scrolled up, and the media preview over the list.
 */
@Composable
internal fun MessageList(runtime: CymeraRuntime, state: CymeraUiState, modifier: Modifier = Modifier) {
    val language = LocalChatLanguage.current
    val nodes = remember(state.messages) { messageRenderNodes(state.messages) }
    val listState = rememberLazyListState()
    val scope = rememberCoroutineScope()
    val stickyBottomEnabled = remember { mutableStateOf(true) }
    val hasNewMessage = remember { mutableStateOf(false) }
    val programmaticScrollInProgress = remember { mutableStateOf(false) }
    val previewTargetState = remember { mutableStateOf<MediaPreviewTarget?>(null) }
    val bottomInfo by remember { derivedStateOf { messageListBottomInfo(listState) } }

    // A scroll the user makes decides whether the list keeps following new messages.
    LaunchedEffect(listState) {
        snapshotFlow { listState.isScrollInProgress to bottomInfo.isAtBottom }.collect { (scrolling, atBottom) ->
            if (scrolling && !programmaticScrollInProgress.value) stickyBottomEnabled.value = atBottom
            if (atBottom) hasNewMessage.value = false
        }
    }
    LaunchedEffect(nodes.size, state.showRobotTyping) {
        if (stickyBottomEnabled.value) {
            scrollToLatestMessage(state.showRobotTyping, nodes, listState, stickyBottomEnabled, hasNewMessage, programmaticScrollInProgress)
        } else if (nodes.isNotEmpty()) {
            hasNewMessage.value = true
        }
    }

    val content = MessageListItemContent(
        nodes,
        state.currentStreamInfo,
        state.isStreamSending,
        state.isStopStream,
        state.widgetInfo.showSenderName,
        state.widgetInfo.withdrawRecord,
        runtime::retryMessage,
        runtime::advanceStream,
        runtime::likeMessage,
        runtime::sendPostback,
        runtime::sendQuickReply,
        runtime::sendAiReplyQuestion,
        runtime::submitEvalution,
        runtime::submitPromotionalCard,
        language,
        { false },
        previewTargetState,
    )
    Box(modifier) {
        CompositionLocalProvider(LocalDownloadUrlResolver provides runtime::resolveDownloadUrl) {
            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                state = listState,
                contentPadding = PaddingValues(vertical = MessageListStyle.contentPaddingVerticalDp.dp),
                verticalArrangement = Arrangement.spacedBy(MessageListStyle.verticalSpacingDp.dp),
            ) {
                items(nodes.size, key = ItemKeyAt({ it.key }, nodes), contentType = ItemContentTypeAt(NullContentType, nodes)) { index ->
                    content(this, index)
                }
                if (state.showRobotTyping) {
                    item(content = MessageListSlots.typingBubble)
                }
            }
        }
        val returnToBottom = ReturnToBottomState(!bottomInfo.isAtBottom, hasNewMessage.value)
        if (returnToBottom.visible) {
            ReturnToBottomButton(returnToBottom, language, Modifier.align(Alignment.BottomEnd)) {
                scope.launch {
                    scrollToLatestMessage(state.showRobotTyping, nodes, listState, stickyBottomEnabled, hasNewMessage, programmaticScrollInProgress)
                }
            }
        }
        previewTargetState.value?.let { target ->
            MediaPreviewOverlay(target) { previewTargetState.value = null }
        }
    }
}

@Composable
private fun ReturnToBottomButton(state: ReturnToBottomState, language: String, modifier: Modifier, onClick: () -> Unit) {
    val style = ReturnToBottomStyle
    Row(
        modifier = modifier
            .padding(end = style.endPaddingDp.dp, bottom = style.bottomPaddingDp.dp)
            .height(style.sizeDp.dp)
            .clip(RoundedCornerShape(style.sizeDp.dp / 2))
            .background(Color.White)
            .border(style.borderWidthDp.dp, Color(0xFFE5E6EB), RoundedCornerShape(style.sizeDp.dp / 2))
            .clickable(onClick = onClick)
            .padding(horizontal = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        WidgetIcon(returnToBottomIconState(), Color(0xFF4E5969))
        if (state.showNewMessageText) {
            Spacer(Modifier.width(4.dp))
            Text(chatText(language, "btn.newMessage"), color = Color(0xFF4E5969), fontSize = style.textSizeSp.sp)
        }
    }
}

@Composable
private fun MediaPreviewOverlay(target: MediaPreviewTarget, onClose: () -> Unit) {
    Box(
        Modifier.fillMaxSize().background(Color.Black.copy(alpha = MediaPreviewOverlayStyle.maskAlpha)).clickable(onClick = onClose),
        contentAlignment = Alignment.Center,
    ) {
        when (target) {
            is MediaPreviewTarget.Image -> ZoomablePreviewImage(target.url, maxWidth = 360.dp, maxHeight = 640.dp)
            is MediaPreviewTarget.Video -> {
                var hasRenderedFrame by remember(target.url) { mutableStateOf(false) }
                var hasError by remember(target.url) { mutableStateOf(false) }
                val chrome = videoPreviewChromeState(hasRenderedFrame, hasError)
                AndroidView(
                    factory = { context ->
                        VideoView(context).apply {
                            setOnPreparedListener { hasRenderedFrame = true }
                            setOnErrorListener { _, _, _ ->
                                hasError = true
                                true
                            }
                            setVideoURI(Uri.parse(target.url))
                            start()
                        }
                    },
                    modifier = Modifier.fillMaxWidth().height(240.dp),
                )
                if (chrome.showLoading) CircularProgressIndicator(color = Color.White)
            }
        }
        val closeLabel = chatText(LocalChatLanguage.current, "btn.close")
        Box(
            Modifier.align(Alignment.TopEnd).padding(16.dp).size(32.dp).clickable(onClick = onClose)
                .semantics { contentDescription = closeLabel },
            contentAlignment = Alignment.Center,
            content = { MessageListSlots.mediaPreviewCloseIcon() },
        )
    }
}

@Composable
internal fun TimeDivider(timestamp: Long) {
    val today = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date())
    val date = Date(timestamp)
    val pattern = if (SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(date) == today) "HH:mm" else "yyyy-MM-dd HH:mm"
    Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
        Text(SimpleDateFormat(pattern, Locale.getDefault()).format(date), color = Color(0xFF86909C), fontSize = 12.sp)
    }
}

@Composable
internal fun TypingBubble() {
    Row(Modifier.fillMaxWidth().padding(horizontal = 12.dp), verticalAlignment = Alignment.CenterVertically) {
        DefaultLogoAvatar(containerSizeDp = 28)
        Spacer(Modifier.width(8.dp))
        Row(
            Modifier.clip(RoundedCornerShape(2.dp, 12.dp, 12.dp, 12.dp)).background(Color(0xFFF2F3F5)).padding(horizontal = 12.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            repeat(3) { Box(Modifier.size(6.dp).clip(CircleShape).background(Color(0xFF86909C))) }
        }
    }
}

@Composable
internal fun MediaPreviewCloseIcon() {
    WidgetIcon(WidgetIconState(WidgetIconType.ClosureCircle, 24), Color.White)
}
