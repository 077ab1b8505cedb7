/*
 * Derives home page display state from CymeraUiState: which channels appear as the main card or
 * grid, whether a close button shows, which message is the latest conversation and how its preview
 * reads. Each function reads only the state it is given. homeChannelDisplayState asks
 * homeChannelsHandledOutsideHome and launcherColumnChannels whether channels are already shown
 * elsewhere before it builds a grid. The close-button layout comes from fixed dp constants.
 */
package com.cymera.chatwidget.ui

import com.cymera.chatwidget.api.ChatMode
import com.cymera.chatwidget.core.CymeraUiState
import com.cymera.chatwidget.data.serialization.CymeraJson
import com.cymera.chatwidget.domain.model.MessageItem
import com.cymera.chatwidget.domain.model.MessageType
import com.cymera.chatwidget.domain.model.WidgetInfo
import com.cymera.chatwidget.domain.model.channelList
import com.cymera.chatwidget.domain.model.isDisplayableMessage
import com.cymera.chatwidget.domain.model.isFailedMessage
import com.cymera.chatwidget.domain.model.sortMessageList
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

internal fun homeChannelDisplayState(state: CymeraUiState): HomeChannelDisplayState {
    val channels = state.widgetInfo.channelList()
    val mainChannel = channels.firstOrNull()
    // The main card needs chat among the widget's channels or a chat integration type, and at
    // least one entry in the channel list.
    val showMainCard = (state.widgetInfo.channel.contains("chat") ||
            state.widgetInfo.integration_type == "chat") &&
            mainChannel != null
    val hasLauncherColumns = homeChannelsHandledOutsideHome(state.widgetInfo) ||
            launcherColumnChannels(state).isNotEmpty()
    return HomeChannelDisplayState(
        mainChannel = mainChannel,
        gridChannels = if (state.widgetInfo.integration_type == "chat" && !hasLauncherColumns) {
            channels.drop(1)
        } else {
            emptyList()
        },
        showMainCard = showMainCard,
        showReceptionChatCard = mainChannel == "chat" && state.widgetInfo.channel.contains("chat")
    )
}

/**
 * The home page follows the same close-icon rule as the chat header.
 */
internal fun homePageShowsCloseButton(state: CymeraUiState): Boolean {
    return chatHeaderShowsCloseIcon(state)
}

/** Hidden by hideCloseIcon and in exclusive-link mode, where the window has no launcher to return to. */
internal fun chatHeaderShowsCloseIcon(state: CymeraUiState): Boolean {
    return !state.closeIconHidden && state.config.setting.mode != ChatMode.ExclusiveLink.value
}

/** The latest shown message that was not withdrawn, or null. */
internal fun homeLastConversationMessage(state: CymeraUiState): MessageItem? {
    return sortMessageList(state.messages).lastOrNull { isDisplayableMessage(it) && it.is_withdraw != "1" }
}

/** Text messages show their text; other kinds show a "[type]" tag, and media text its caption. */
internal fun messagePreviewState(message: MessageItem, language: String): MessagePreviewState {
    return MessagePreviewState(
        tag = if (message.msg_type == MessageType.Text.value) "" else "[${chatText(language, "msgType.${message.msg_type}")}]",
        extra = "",
        text = when (message.msg_type) {
            MessageType.Text.value -> message.message
            // Invalid JSON, a non-object value, or a missing or non-primitive caption yields empty
            // text instead of an exception.
            MessageType.MediaText.value -> runCatching {
                CymeraJson.instance.parseToJsonElement(message.message).jsonObject["caption"]?.jsonPrimitive?.content
            }.getOrNull().orEmpty()
            else -> ""
        },
        isFail = isFailedMessage(message),
    )
}

/** The non-empty parts in the order tag, extra, text, joined by spaces. */
internal fun MessagePreviewState.displayText(): String {
    return listOf(tag, extra, text).filter { it.isNotEmpty() }.joinToString(" ")
}

internal fun homePageCloseButtonLayoutState(): HomePageCloseButtonLayoutState {
    return HomePageCloseButtonLayoutState(
        touchSizeDp = HOME_PAGE_CLOSE_TOUCH_SIZE_DP,
        topPaddingDp = 27,
        endPaddingDp = HOME_PAGE_CLOSE_END_PADDING_DP
    )
}

/**
 * True only when the sidebar is shown in sidebar or single_icon shrink mode and at least one
 * channel other than chat exists, so those channels are shown outside the home grid.
 */
private fun homeChannelsHandledOutsideHome(widgetInfo: WidgetInfo): Boolean {
    if (!widgetInfo.sidebar.show) return false
    if (widgetInfo.sidebar.shrinkMode != "sidebar" &&
        widgetInfo.sidebar.shrinkMode != "single_icon"
    ) return false
    return widgetInfo.channel.any { it != "chat" }
}

private const val HOME_PAGE_CLOSE_TOUCH_SIZE_DP = 44
private const val HOME_PAGE_CLOSE_END_PADDING_DP = 6
internal const val HOME_PAGE_CONTENT_PADDING_DP = 20
internal const val HOME_PAGE_BRAND_AVATAR_SIZE_DP = 38
