@file:JvmName("HomePageStateKt")

package com.cymera.chatwidget.ui

import com.cymera.chatwidget.core.CymeraUiState
import com.cymera.chatwidget.domain.model.WidgetInfo
import com.cymera.chatwidget.domain.model.channelList

internal fun homeChannelDisplayState(state: CymeraUiState): HomeChannelDisplayState {
    val channels = state.widgetInfo.channelList()
    val mainChannel = channels.firstOrNull()
    // The main card needs a first channel, and chat must be listed in channel or be the
    // integration type.
    val showMainCard = (state.widgetInfo.channel.contains("chat") ||
            state.widgetInfo.integration_type == "chat") &&
            mainChannel != null
    // While the sidebar or launcher columns show channels, the home grid stays empty.
    val hasLauncherColumns = homeChannelsHandledOutsideHome(state.widgetInfo) ||
            launcherColumnChannels(state).isNotEmpty()
    return HomeChannelDisplayState(
        mainChannel = mainChannel,
        gridChannels = if (state.widgetInfo.integration_type == "chat" && !hasLauncherColumns) {
            // This drops the main channel. For example, ["chat","whatsapp","email"] becomes
            // ["whatsapp","email"]. A list of one or zero channels gives an empty grid.
            channels.drop(1)
        } else {
            emptyList()
        },
        showMainCard = showMainCard,
        showReceptionChatCard = mainChannel == "chat" && state.widgetInfo.channel.contains("chat")
    )
}

internal fun homePageShowsCloseButton(state: CymeraUiState): Boolean {
    return chatHeaderShowsCloseIcon(state)
}

internal fun homePageCloseButtonLayoutState(): HomePageCloseButtonLayoutState {
    return HomePageCloseButtonLayoutState(
        touchSizeDp = HOME_PAGE_CLOSE_TOUCH_SIZE_DP,
        topPaddingDp = 27,
        endPaddingDp = HOME_PAGE_CLOSE_END_PADDING_DP
    )
}

/**
 * This is true only when the sidebar is shown, shrinkMode is "sidebar" or "single_icon", and at
 * least one channel is not chat.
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
private const val HOME_PAGE_CONTENT_PADDING_DP = 20
private const val HOME_PAGE_BRAND_AVATAR_SIZE_DP = 38
