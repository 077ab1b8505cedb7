package com.cymera.chatwidget.ui

import android.media.MediaPlayer
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.cymera.chatwidget.core.StreamCurrentInfo
import com.cymera.chatwidget.data.serialization.CymeraJson
import com.cymera.chatwidget.domain.model.MessageItem
import com.cymera.chatwidget.domain.model.MessageType
import com.cymera.chatwidget.domain.model.canRetrySendMessage
import com.cymera.chatwidget.domain.model.isFailedMessage
import com.cymera.chatwidget.domain.model.isSendingLocalMessage
import com.cymera.chatwidget.ui.theme.LocalWidgetThemePalette
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject

/**
 * Turns a file's report id and URL into a fresh download URL; the message list provides the
 * runtime's resolver, and without one the URL is opened as it is.
 */
internal val LocalDownloadUrlResolver = staticCompositionLocalOf<suspend (String, String) -> String> { { _, url -> url } }

private val LeftBubbleStyle = MessageBubbleStyleState(
    MessageBubbleSide.Left, true, false, 12, 0.75f, 0xFFF2F3F5, 0xFF1D2129,
    MessageBubbleShapeState(2, 12, 12, 12), 12, 8, 28, 8, 0,
)
private val RightBubbleStyle = MessageBubbleStyleState(
    MessageBubbleSide.Right, false, false, 12, 0.75f, 0xFF1762F6, 0xFFFFFFFF,
    MessageBubbleShapeState(12, 2, 12, 12), 12, 8, 28, 8, 0,
)
private val CenterBubbleStyle = MessageBubbleStyleState(
    MessageBubbleSide.Center, false, false, 24, 0.9f, 0x00000000, 0xFF86909C,
    MessageBubbleShapeState(0, 0, 0, 0), 0, 4, 0, 0, 0,
)
private val FileAttachmentCardStyle = FileAttachmentCardStyleState(220, 56, 6, 10, 8, 24, 30, 16)
private val AudioMessageStyle = AudioMessageStyleState(96, 12, 8, 16, 8, 14, 20, 2f, 2f, 0.6f, 900, 0xFF1D2129)
private val ProductCardStyle = ProductCardStyleState(8, 10, 10, 64, 64, 4, 10, 14, 20, 14, 20, 8, 6, 4, 13, 0xFFF53F3F)
private val EvalutionStarLayout = TemplateEvalutionStarLayoutState(5, 24, 24, 8, 152)
private const val STREAM_TYPING_STEP_MILLIS = 30L

internal fun messageBubbleSide(message: MessageItem): MessageBubbleSide = when {
    message.send_type == "1" -> MessageBubbleSide.Right
    message.msg_type == MessageType.System.value -> MessageBubbleSide.Center
    else -> MessageBubbleSide.Left
}

private fun messageBubbleStyleState(side: MessageBubbleSide): MessageBubbleStyleState = when (side) {
    MessageBubbleSide.Left -> LeftBubbleStyle
    MessageBubbleSide.Right -> RightBubbleStyle
    MessageBubbleSide.Center -> CenterBubbleStyle
}

private fun templateEvalutionStars(score: Int): List<TemplateEvalutionStarState> =
    (1..EvalutionStarLayout.starCount).map { TemplateEvalutionStarState(it, it <= score, if (it <= score) "★" else "☆") }

/**
 * One message row: avatar and sender name on the left, status marks beside a visitor's bubble,
 * the quote above the content, and the content drawn by the state function of its kind.
 */
@Composable
internal fun MessageBubble(
    message: MessageItem,
    streamInfo: StreamCurrentInfo,
    isStreamSending: Boolean,
    isStopStream: Boolean,
    showSenderName: Boolean,
    withdrawRecord: Boolean,
    onRetry: (MessageItem) -> Unit,
    onAdvanceStream: (MessageItem) -> Unit,
    onLike: (MessageItem, String, String) -> Unit,
    onPostback: (MessageItem, String, String) -> Unit,
    onQuickReply: (MessageItem, String, String, String) -> Unit,
    onAiReplyQuestion: (MessageItem, String, String) -> Unit,
    onEvalution: (MessageItem, String) -> Unit,
    onPromotionalCard: (MessageItem, String, String, String) -> Unit,
    language: String,
    onOpenMedia: (String, String) -> Unit,
) {
    if (message.is_withdraw == "1") {
        if (withdrawRecord) CenterNotice(chatText(language, "tips.withdraw"))
        return
    }
    val side = messageBubbleSide(message)
    val style = messageBubbleStyleState(side)
    if (side == MessageBubbleSide.Center) {
        CenterNotice(systemNoticeText(message))
        return
    }
    val shape = RoundedCornerShape(
        style.shape.topStartDp.dp, style.shape.topEndDp.dp, style.shape.bottomEndDp.dp, style.shape.bottomStartDp.dp,
    )
    val maxWidth = (LocalConfiguration.current.screenWidthDp * style.maxWidthFraction).dp
    val textColor = Color(style.textColorArgb)
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = style.rowPaddingHorizontalDp.dp),
        horizontalArrangement = if (side == MessageBubbleSide.Right) Arrangement.End else Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        if (style.showAvatar) {
            if (message.sender_avatar.isNotEmpty()) {
                RemoteIconImage(imageUrl = message.sender_avatar, size = style.avatarSizeDp.dp)
            } else {
                DefaultLogoAvatar(containerSizeDp = style.avatarSizeDp)
            }
            Spacer(Modifier.width(style.avatarMarginDp.dp))
        }
        Column(horizontalAlignment = if (side == MessageBubbleSide.Right) Alignment.End else Alignment.Start) {
            if (showSenderName && message.sender_name.isNotEmpty()) {
                Text(message.sender_name, color = Color(0xFF86909C), fontSize = 12.sp)
                Spacer(Modifier.height(2.dp))
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                if (isFailedMessage(message) && canRetrySendMessage(message)) {
                    Box(
                        Modifier.size(18.dp).clip(CircleShape).background(Color(0xFFF53F3F)).clickable { onRetry(message) },
                        contentAlignment = Alignment.Center,
                    ) { Text("!", color = Color.White, fontSize = 12.sp) }
                    Spacer(Modifier.width(6.dp))
                } else if (isSendingLocalMessage(message)) {
                    CircularProgressIndicator(Modifier.size(14.dp), strokeWidth = 2.dp)
                    Spacer(Modifier.width(6.dp))
                }
                Column(
                    Modifier
                        .widthIn(max = maxWidth)
                        .shadow(style.shadowElevationDp.dp, shape)
                        .clip(shape)
                        .background(Color(style.backgroundColorArgb))
                        .padding(horizontal = style.contentPaddingHorizontalDp.dp, vertical = style.contentPaddingVerticalDp.dp),
                ) {
                    quotePreviewState(message, language)?.let { quote ->
                        Text(
                            listOf(quote.tag, quote.text, quote.mediaUrl).filter { it.isNotEmpty() }.joinToString(" "),
                            color = textColor.copy(alpha = 0.6f),
                            fontSize = 12.sp,
                            maxLines = 2,
                            overflow = TextOverflow.Ellipsis,
                        )
                        Spacer(Modifier.height(4.dp))
                    }
                    MessageBubbleContent(
                        message, streamInfo, isStreamSending, isStopStream, textColor, onAdvanceStream, onLike,
                        onPostback, onQuickReply, onAiReplyQuestion, onEvalution, onPromotionalCard, language, onOpenMedia,
                    )
                }
            }
        }
    }
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun MessageBubbleContent(
    message: MessageItem,
    streamInfo: StreamCurrentInfo,
    isStreamSending: Boolean,
    isStopStream: Boolean,
    textColor: Color,
    onAdvanceStream: (MessageItem) -> Unit,
    onLike: (MessageItem, String, String) -> Unit,
    onPostback: (MessageItem, String, String) -> Unit,
    onQuickReply: (MessageItem, String, String, String) -> Unit,
    onAiReplyQuestion: (MessageItem, String, String) -> Unit,
    onEvalution: (MessageItem, String) -> Unit,
    onPromotionalCard: (MessageItem, String, String, String) -> Unit,
    language: String,
    onOpenMedia: (String, String) -> Unit,
) {
    val uriHandler = LocalUriHandler.current
    unsupportedMessageText(message, language)?.let {
        Text(it, color = textColor, fontSize = 14.sp)
        return
    }
    when (message.msg_type) {
        MessageType.Text.value -> {
            val streaming = message.is_stream == "1" && message.mid == streamInfo.mid && (isStreamSending || isStopStream)
            if (streaming) {
                // Each step shows one more character until the whole reply is out or it is stopped.
                LaunchedEffect(streamInfo.current, isStopStream) {
                    if (!isStopStream && streamInfo.current < streamInfo.msg.length) {
                        delay(STREAM_TYPING_STEP_MILLIS)
                        onAdvanceStream(message)
                    }
                }
            }
            Text(if (streaming) streamInfo.msg.take(streamInfo.current) else message.message, color = textColor, fontSize = 14.sp)
        }
        MessageType.Image.value, MessageType.SearchSame.value -> {
            val previewUrl = mediaPreviewTarget(message)?.url.orEmpty()
            RemoteImage(
                messageImageUrl(message).orEmpty(),
                modifier = Modifier.semantics { contentDescription = chatText(language, "msgType.2") },
                maxWidth = 200.dp,
                maxHeight = 200.dp,
                onClick = { onOpenMedia("image", previewUrl) },
            )
        }
        MessageType.Video.value -> videoMessageState(message)?.let { video ->
            VideoThumbnail { onOpenMedia("video", video.url) }
        }
        MessageType.MediaText.value -> mediaTextMessageState(message)?.let { media ->
            when (media.fileType) {
                "image" -> RemoteImage(media.fileUrl, maxWidth = 200.dp, maxHeight = 200.dp, onClick = { onOpenMedia("image", media.fileUrl) })
                "video" -> VideoThumbnail { onOpenMedia("video", media.fileUrl) }
                else -> FileAttachmentCard(media.fileName, false, language) { uriHandler.openUri(media.fileUrl) }
            }
            if (media.caption.isNotEmpty()) Text(media.caption, color = textColor, fontSize = 14.sp, modifier = Modifier.padding(top = 4.dp))
        }
        MessageType.File.value -> fileMessageState(message)?.let { file ->
            val resolveDownloadUrl = LocalDownloadUrlResolver.current
            val scope = rememberCoroutineScope()
            FileAttachmentCard(file.fileName, file.isUploading, language) {
                scope.launch { uriHandler.openUri(resolveDownloadUrl(file.reportId, file.url)) }
            }
        }
        MessageType.Audio.value -> audioMessageState(message)?.let { AudioMessage(it.url) }
        MessageType.Product.value -> productMessageState(message)?.let { product ->
            val style = ProductCardStyle
            Row(
                Modifier.clip(RoundedCornerShape(style.radiusDp.dp)).background(Color.White)
                    .padding(horizontal = style.paddingHorizontalDp.dp, vertical = style.paddingVerticalDp.dp),
            ) {
                RemoteImage(product.imageUrl, maxWidth = style.imageSizeDp.dp, maxHeight = style.imageSizeDp.dp, onClick = {
                    onOpenMedia("image", productImagePreviewTarget(product).url)
                })
                Spacer(Modifier.width(style.imageMarginEndDp.dp))
                Column(Modifier.clickable(enabled = product.purchaseAddress.isNotEmpty()) { uriHandler.openUri(product.purchaseAddress) }) {
                    Text(product.name, fontSize = style.nameTextSizeSp.sp, lineHeight = style.nameLineHeightSp.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
                    Row(verticalAlignment = Alignment.Bottom) {
                        Text("${product.currencyCode} ${product.price}", color = Color(style.priceColorArgb), fontSize = style.priceTextSizeSp.sp)
                        if (product.originalPrice.isNotEmpty() && product.originalPrice != product.price) {
                            Spacer(Modifier.width(4.dp))
                            Text(product.originalPrice, color = Color(0xFF86909C), fontSize = 12.sp, textDecoration = TextDecoration.LineThrough)
                        }
                    }
                }
            }
        }
        MessageType.SameProduct.value -> sameProductMessageState(message, language)?.let { same ->
            Text(same.tip, color = textColor, fontSize = 14.sp)
            same.items.forEach { item ->
                Row(Modifier.padding(top = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                    RemoteImage(item.mainImage, maxWidth = 48.dp, maxHeight = 48.dp, onClick = {
                        onOpenMedia("image", sameProductImagePreviewTarget(item).url)
                    })
                    Spacer(Modifier.width(8.dp))
                    Column(Modifier.clickable(enabled = item.goodsLink.isNotEmpty()) { uriHandler.openUri(item.goodsLink) }) {
                        Text(item.goodsName, color = textColor, fontSize = 13.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
                        Text("${item.currencyCode} ${item.salePrice}", color = Color(0xFFF53F3F), fontSize = 13.sp)
                    }
                }
            }
        }
        MessageType.Template.value -> TemplateContent(message, textColor, onLike, onPostback, onEvalution, onPromotionalCard, language, onOpenMedia)
        MessageType.AiReply.value -> aiReplyGuideState(message)?.let { guide ->
            if (guide.prompt.isNotEmpty()) Text(guide.prompt, color = textColor, fontSize = 14.sp)
            if (guide.showQuestions) {
                guide.questions.forEach { question ->
                    BubbleButton(question.question) { onAiReplyQuestion(message, question.id, question.question) }
                }
            }
        }
        MessageType.QuickReply.value -> quickReplyState(message)?.let { quick ->
            if (quick.text.isNotEmpty()) Text(quick.text, color = textColor, fontSize = 14.sp)
            if (quick.showButtons) {
                FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    quick.buttons.forEach { button ->
                        BubbleButton(button.text) {
                            if (button.url != null) uriHandler.openUri(button.url)
                            else onQuickReply(message, button.text, button.postback, button.btnType)
                        }
                    }
                }
            }
        }
        MessageType.Unknown.value, MessageType.Collection.value -> introductionMessageState(message, language)?.let { intro ->
            Text(intro.title, color = textColor, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
            intro.fields.forEach { field ->
                Text(
                    field.value,
                    color = textColor,
                    fontSize = 13.sp,
                    maxLines = if (field.multiline) Int.MAX_VALUE else 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.padding(top = 4.dp),
                )
            }
        }
        MessageType.Postback.value -> Text(postbackText(message), color = textColor, fontSize = 14.sp)
        else -> Text(message.message, color = textColor, fontSize = 14.sp)
    }
}

@Composable
private fun TemplateContent(
    message: MessageItem,
    textColor: Color,
    onLike: (MessageItem, String, String) -> Unit,
    onPostback: (MessageItem, String, String) -> Unit,
    onEvalution: (MessageItem, String) -> Unit,
    onPromotionalCard: (MessageItem, String, String, String) -> Unit,
    language: String,
    onOpenMedia: (String, String) -> Unit,
) {
    val uriHandler = LocalUriHandler.current
    val promotional = promotionalCardState(message)
    val evalution = templateEvalutionState(message)
    if (promotional != null) {
        var email by remember(message.id) { mutableStateOf("") }
        if (promotional.imageUrl.isNotEmpty()) RemoteImage(promotional.imageUrl, maxWidth = 220.dp, maxHeight = 140.dp)
        Text("${promotional.discountPercent}%", color = parseBubbleColor(promotional.textColor, textColor), fontSize = 20.sp, fontWeight = FontWeight.Bold)
        Text(promotional.description, color = parseBubbleColor(promotional.textColor, textColor), fontSize = 14.sp)
        BasicTextField(
            value = email,
            onValueChange = { email = it },
            singleLine = true,
            modifier = Modifier.padding(vertical = 6.dp).width(200.dp).background(Color.White, RoundedCornerShape(4.dp))
                .border(1.dp, Color(0xFFE5E6EB), RoundedCornerShape(4.dp)).padding(8.dp),
        )
        BubbleButton(promotional.buttonText, parseBubbleColor(promotional.buttonColor, LocalWidgetThemePalette.current.normal)) {
            onPromotionalCard(message, promotional.buttonText, promotional.postback, email)
        }
        return
    }
    if (evalution != null) {
        var score by remember(message.id) { mutableIntStateOf(0) }
        val submitted = evalution.submitted || score > 0
        templateDefaultState(message)?.text?.takeIf { it.isNotEmpty() }?.let { Text(it, color = textColor, fontSize = 14.sp) }
        Row(Modifier.width(EvalutionStarLayout.rowWidthDp.dp), horizontalArrangement = Arrangement.spacedBy(EvalutionStarLayout.starGapDp.dp)) {
            templateEvalutionStars(score).forEach { star ->
                Text(
                    star.icon,
                    color = if (star.selected) Color(0xFFFF9A2E) else Color(0xFFC9CDD4),
                    fontSize = EvalutionStarLayout.starSizeDp.sp,
                    modifier = Modifier.height(EvalutionStarLayout.starHeightDp.dp).clickable(enabled = !submitted) {
                        score = star.score
                        onEvalution(message, star.score.toString())
                    },
                )
            }
        }
        return
    }
    templateDefaultState(message)?.let { template ->
        if (template.text.isNotEmpty()) Text(template.text, color = textColor, fontSize = 14.sp)
        template.attachments.forEach { attachment ->
            when (attachment.mediaType) {
                "image" -> RemoteImage(attachment.url, maxWidth = 200.dp, maxHeight = 200.dp, onClick = { onOpenMedia("image", attachment.url) })
                "video" -> VideoThumbnail { onOpenMedia("video", attachment.url) }
            }
        }
        template.buttons.forEach { button ->
            BubbleButton(button.text) {
                if (button.url != null) uriHandler.openUri(button.url) else onPostback(message, button.text, button.postback)
            }
        }
    }
    templateLikeState(message)?.let { like ->
        Row(Modifier.padding(top = 6.dp), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            listOf("like" to "👍", "unlike" to "👎").forEach { (result, icon) ->
                Text(
                    icon,
                    fontSize = 16.sp,
                    modifier = Modifier
                        .clip(CircleShape)
                        .background(if (like.selected == result) Color(0xFFE8F3FF) else Color.Transparent)
                        .clickable { onLike(message, result, if (result == "like") like.like else like.unlike) }
                        .padding(4.dp),
                )
            }
        }
    }
}

@Composable
private fun BubbleButton(text: String, color: Color = LocalWidgetThemePalette.current.normal, onClick: () -> Unit) {
    Box(
        Modifier.padding(top = 6.dp).clip(RoundedCornerShape(4.dp)).border(1.dp, color, RoundedCornerShape(4.dp))
            .clickable(onClick = onClick).padding(horizontal = 10.dp, vertical = 5.dp),
    ) {
        Text(text, color = color, fontSize = 13.sp)
    }
}

@Composable
private fun CenterNotice(text: String) {
    Box(Modifier.fillMaxWidth().padding(horizontal = CenterBubbleStyle.rowPaddingHorizontalDp.dp), contentAlignment = Alignment.Center) {
        Text(text, color = Color(CenterBubbleStyle.textColorArgb), fontSize = 12.sp)
    }
}

@Composable
private fun VideoThumbnail(onClick: () -> Unit) {
    Box(
        Modifier.size(200.dp, 120.dp).clip(RoundedCornerShape(6.dp)).background(Color(0xFF1D2129)).clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Text("▶", color = Color.White, fontSize = 28.sp)
    }
}

@Composable
private fun FileAttachmentCard(fileName: String, isUploading: Boolean, language: String, onClick: () -> Unit) {
    val style = FileAttachmentCardStyle
    Row(
        Modifier.width(style.widthDp.dp).height(style.heightDp.dp).clip(RoundedCornerShape(style.radiusDp.dp))
            .background(Color.White).clickable(enabled = !isUploading, onClick = onClick).padding(style.paddingDp.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            Modifier.size(style.documentIconWidthDp.dp, style.documentIconHeightDp.dp).background(Color(0xFF4080FF), RoundedCornerShape(3.dp)),
        )
        Spacer(Modifier.width(style.gapDp.dp))
        Column(Modifier.weight(1f)) {
            Text(fileName, color = Color(0xFF1D2129), fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            if (isUploading) Text(chatText(language, "tips.uploading"), color = Color(0xFF86909C), fontSize = 12.sp)
        }
        if (isUploading) CircularProgressIndicator(Modifier.size(style.downloadIconSizeDp.dp), strokeWidth = 2.dp)
        else Text("↓", color = Color(0xFF4E5969), fontSize = style.downloadIconSizeDp.sp)
    }
}

@Composable
private fun AudioMessage(url: String) {
    val style = AudioMessageStyle
    var playing by remember(url) { mutableStateOf(false) }
    var prepared by remember(url) { mutableStateOf(false) }
    val player = remember(url) { MediaPlayer() }
    DisposableEffect(player) {
        val unregister = AudioMessagePlaybackRegistry.register(player) { playing = false }
        player.setOnCompletionListener { playing = false }
        AudioPlayerDisposable(unregister, player)
    }
    Row(
        Modifier.widthIn(min = style.minWidthDp.dp).clickable {
            if (playing) {
                player.pause()
                playing = false
            } else {
                // The source is set on the first tap only, so an unplayed message opens no stream.
                if (!prepared) {
                    player.setDataSource(url)
                    player.prepare()
                    prepared = true
                }
                AudioMessagePlaybackRegistry.pauseAllExcept(player)
                player.start()
                playing = true
            }
        }.padding(horizontal = style.paddingHorizontalDp.dp, vertical = style.paddingVerticalDp.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(if (playing) "❚❚" else "▶", color = Color(style.textColorArgb), fontSize = style.iconSizeDp.sp)
        Spacer(Modifier.width(style.textMarginStartDp.dp))
        Text(
            if (prepared) "${player.duration / 1000}\"" else "",
            color = Color(style.textColorArgb),
            fontSize = style.textSizeSp.sp,
            lineHeight = style.lineHeightSp.sp,
        )
    }
}

private fun parseBubbleColor(value: String, fallback: Color): Color =
    runCatching { Color(android.graphics.Color.parseColor(value)) }.getOrDefault(fallback)

// Postbacks carry {text, postback}; anything else is shown as sent.
private fun postbackText(message: MessageItem): String =
    runCatching { bubbleJsonText(message.message, "text") }.getOrDefault(message.message)

// A system notice is JSON with a text or content field; plain text is shown as it is.
private fun systemNoticeText(message: MessageItem): String =
    runCatching { bubbleJsonText(message.message, "text") }
        .recoverCatching { bubbleJsonText(message.message, "content") }
        .getOrDefault(message.message)

private fun bubbleJsonText(raw: String, key: String): String =
    (CymeraJson.instance.parseToJsonElement(raw).jsonObject[key] as JsonPrimitive).content
