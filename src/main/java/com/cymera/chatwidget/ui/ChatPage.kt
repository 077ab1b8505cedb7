package com.cymera.chatwidget.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.cymera.chatwidget.api.ChatMode
import com.cymera.chatwidget.core.CymeraRuntime
import com.cymera.chatwidget.core.CymeraUiState
import com.cymera.chatwidget.domain.model.channelList
import com.cymera.chatwidget.domain.model.collectionType
import com.cymera.chatwidget.domain.model.helpdeskUrl
import com.cymera.chatwidget.domain.model.isHelpdeskEnabled
import com.cymera.chatwidget.domain.model.requiredCollect
import com.cymera.chatwidget.ui.theme.LocalWidgetThemePalette

private val ChatHeaderTitleLine = ChatHeaderTitleLineAlignment.Start

private fun chatHeaderInfoCardPresentation(mode: ChatHeaderInfoCardMode): ChatHeaderInfoCardPresentation =
    ChatHeaderInfoCardPresentation(
        360, 8, 48, 64, 8, 12, 8, 0, 16, 22, ChatHeaderTitleLine,
        mode != ChatHeaderInfoCardMode.Collapsed, 32, 4, 12,
    )

internal fun chatHeaderActions(state: CymeraUiState): List<ChatHeaderAction> = buildList {
    if (state.widgetInfo.home_page.enabled) add(ChatHeaderAction.Back)
    if (state.widgetInfo.isHelpdeskEnabled()) add(ChatHeaderAction.Helpdesk)
    if (chatHeaderShowsCloseIcon(state)) add(ChatHeaderAction.Close)
}

internal fun bulletinBoardState(state: CymeraUiState, language: String): BulletinBoardState {
    val board = state.widgetInfo.bulletin_board
    val hasLink = board.enable_link && board.link != ""
    return BulletinBoardState(
        board.enabled && board.content != "" && !state.bulletinBoardDismissed,
        board.content,
        board.link,
        board.background_color,
        board.board_mode == "2",
        !hasLink,
        hasLink,
        hasLink,
        true,
        (board.content.length / 5).coerceAtLeast(8),
        chatText(language, "title.bulletin"),
        chatText(language, "btn.goto"),
    )
}

internal fun bulletinBoardClickAction(board: BulletinBoardState): BulletinBoardClickAction = when {
    board.canJumpOnBoardClick -> BulletinBoardClickAction.OpenLink(board.link)
    board.canOpenModal -> BulletinBoardClickAction.OpenModal
    else -> BulletinBoardClickAction.None
}

internal fun humanServiceEntryMode(state: CymeraUiState): HumanServiceEntryMode = when {
    state.isHumanServiceRequested -> HumanServiceEntryMode.WaitingMessage
    state.showHumanServiceEntry && state.widgetInfo.humanService -> HumanServiceEntryMode.Button
    else -> HumanServiceEntryMode.Hidden
}

/**
 * The chat view: header, bulletin board, messages, the human-service entry, the input and the
 * bottom bar, with the collection form over them while it is shown.
 */
@Composable
internal fun ChatPage(runtime: CymeraRuntime, state: CymeraUiState) {
    val language = LocalChatLanguage.current
    val palette = LocalWidgetThemePalette.current
    val uriHandler = LocalUriHandler.current
    Box(Modifier.fillMaxSize()) {
        Column(Modifier.fillMaxSize()) {
            ChatHeader(runtime, state)
            val board = bulletinBoardState(state, language)
            BulletinBoard(board, bulletinBoardClickAction(board), runtime::dismissBulletinBoard, OpenUriReference(uriHandler), Modifier.padding(horizontal = 12.dp))
            MessageList(runtime, state, Modifier.weight(1f))
            when (humanServiceEntryMode(state)) {
                HumanServiceEntryMode.Hidden -> Unit
                HumanServiceEntryMode.Button -> Button(
                    onClick = runtime::requestHumanService,
                    modifier = Modifier.align(Alignment.CenterHorizontally),
                    colors = ButtonDefaults.buttonColors(containerColor = palette.normal),
                ) { Text(chatText(language, "btn.humanService"), color = palette.onNormal) }
                HumanServiceEntryMode.WaitingMessage -> Text(
                    chatText(language, "tips.humanServiceWaiting", mapOf("count" to state.queueCount.toString())),
                    color = Color(0xFF86909C),
                    fontSize = 12.sp,
                    modifier = Modifier.align(Alignment.CenterHorizontally).padding(4.dp),
                )
            }
            Box(Modifier.padding(horizontal = 12.dp, vertical = 8.dp)) { ChatInput(runtime, state) }
            BottomBarWithReportContext(
                widgetInfo = state.widgetInfo,
                setting = state.config.setting,
                pluginId = state.config.license,
                chatUserId = state.chatUserId,
                sourceUrl = state.lastTrackedUrl,
                modifier = Modifier.fillMaxWidth(),
            )
        }
        if (state.showCollection || state.showOffline) {
            val type = if (state.showOffline) "offline" else state.widgetInfo.collectionType()
            val isSandbox = state.config.setting.mode == ChatMode.Sandbox.value
            CollectionOverlay(
                config = if (type == "offline") state.widgetInfo.offline_survey else state.widgetInfo.collect_information,
                type = type,
                onSubmit = runtime::submitCollection,
                onClose = if (state.widgetInfo.requiredCollect(type, isSandbox)) null else runtime::closeCollection,
            )
        }
    }
}

@Composable
private fun ChatHeader(runtime: CymeraRuntime, state: CymeraUiState) {
    val widgetInfo = state.widgetInfo
    val uriHandler = LocalUriHandler.current
    val presentation = chatHeaderInfoCardPresentation(ChatHeaderInfoCardMode.Expanded)
    val actions = chatHeaderActions(state)
    val avatar = state.assignUserInfo.avatar.ifEmpty { widgetInfo.avatar_url }
    Column(Modifier.fillMaxWidth().padding(horizontal = presentation.topRowHorizontalPaddingDp.dp, vertical = presentation.infoCardVerticalPaddingDp.dp)) {
        Row(Modifier.fillMaxWidth().heightIn(min = presentation.topRowMinHeightDp.dp), verticalAlignment = Alignment.CenterVertically) {
            if (ChatHeaderAction.Back in actions) {
                Box(Modifier.clip(CircleShape).clickable(onClick = runtime::backToHome).padding(4.dp)) {
                    WidgetIcon(WidgetIconState(WidgetIconType.ReturnCircle, 20), WIDGET_ICON_COLOR)
                }
                Spacer(Modifier.width(4.dp))
            }
            if (avatar.isNotEmpty()) RemoteIconImage(imageUrl = avatar, size = 32.dp) else DefaultLogoAvatar(containerSizeDp = 32)
            Spacer(Modifier.width(8.dp))
            Text(
                state.assignUserInfo.nickname.ifEmpty { widgetInfo.window_name },
                modifier = Modifier.weight(1f),
                color = Color(0xFF1D2129),
                fontSize = presentation.titleFontSizeSp.sp,
                lineHeight = presentation.titleLineHeightSp.sp,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            if (ChatHeaderAction.Helpdesk in actions) {
                HomeHelpCircleIcon(
                    Color(0xFFF2F3F5),
                    WIDGET_ICON_COLOR,
                    Modifier.clickable {
                        if (state.config.setting.mode != ChatMode.Demo.value) uriHandler.openUri(widgetInfo.helpdeskUrl())
                    },
                )
                Spacer(Modifier.width(8.dp))
            }
            if (ChatHeaderAction.Close in actions) {
                Box(Modifier.clip(CircleShape).clickable(onClick = runtime::closeChat).padding(4.dp)) {
                    WidgetIcon(homePageCloseIconState(), WIDGET_ICON_COLOR)
                }
            }
        }
        val channels = widgetInfo.channelList() - "chat"
        if (presentation.showChannelRow && channels.isNotEmpty()) {
            Box(Modifier.padding(top = presentation.channelRowTopOffsetDp.dp)) {
                HeaderChannelList(runtime, channels, widgetInfo, compact = true)
            }
        }
    }
}
