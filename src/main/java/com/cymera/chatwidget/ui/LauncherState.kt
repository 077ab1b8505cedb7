package com.cymera.chatwidget.ui

import androidx.compose.ui.graphics.Color

import com.cymera.chatwidget.api.ChatMode
import com.cymera.chatwidget.core.CymeraUiState
import com.cymera.chatwidget.data.serialization.CymeraJson
import com.cymera.chatwidget.domain.model.CHANNEL_ICON_SORT
import com.cymera.chatwidget.domain.model.MessageItem
import com.cymera.chatwidget.domain.model.MessageType
import com.cymera.chatwidget.domain.model.WidgetInfo
import com.cymera.chatwidget.domain.model.resizeOssImgUrl
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Check order matters: loading and exclusive-link hide first, then Demo forces visible before
 * hideIcon or chat state apply.
 */
internal fun launcherVisible(
    state: CymeraUiState,
): Boolean {
    if (state.isWidgetInfoLoading) return false
    if (state.config.setting.mode == ChatMode.ExclusiveLink.value) return false
    if (state.config.setting.mode == ChatMode.Demo.value) {
        return true
    }
    if (state.config.setting.hideIcon) return false
    // With a sidebar configured, the launcher stays hidden while chat is closing.
    if (state.isChatClosing && state.widgetInfo.sidebar.show) {
        return false
    }

    return !state.isChatOpen || state.config.setting.mode == ChatMode.Demo.value
}

internal fun launcherHorizontalAlignment(
    state: CymeraUiState,
): LauncherHorizontalAlignment {
    return if (state.widgetInfo.position == "left") {
        LauncherHorizontalAlignment.Start
    } else {
        LauncherHorizontalAlignment.End
    }
}

internal fun launcherBottomPaddingDp(
    state: CymeraUiState,
    isMobile: Boolean = true,
): Int {
    val info = state.widgetInfo
    // The desktop margin applies only off mobile with divisive location config; mobile is the
    // default.
    return if (!isMobile && info.location_config_divisive) {
        info.margin_bottom_pc
    } else {
        info.margin_bottom
    }
}

internal fun launcherUnreadPreviewAnchorState(
    horizontalAlignment: LauncherHorizontalAlignment,
): LauncherUnreadPreviewAnchorState {
    // Places the preview beside the launcher: large icon container width plus a 16 dp gap.
    return LauncherUnreadPreviewAnchorState(
        horizontalAlignment = horizontalAlignment,
        sideOffsetDp = ChannelIconSize.Large.containerSizeDp + LAUNCHER_UNREAD_PREVIEW_SIDE_GAP_DP,
    )
}

internal fun launcherUnreadPreviewStyleState(): LauncherUnreadPreviewStyleState {
    return LauncherUnreadPreviewStyleState(
        312,
        400,
        100,
        46,
        16,
        1,
        Color(0xFFE5E6EB),
        Color.White,
        Color(0xFF1D2129),
        Color(0xFF86909C),
        24,
        4,
        12,
        240,
        16,
        12,
        36,
        280,
        140,
        280,
        150,
        18,
        -20,
        12,
        Color(0xFF7F7F7F),
    )
}

internal fun launcherShowsUnreadPreview(state: CymeraUiState): Boolean {
    if (!launcherVisible(state)) return false
    // The sidebar replaces the unread preview, so any sidebar mode suppresses it.
    if (launcherSidebarMode(state) != LauncherSidebarMode.None) return false
    val previewState = launcherUnreadPreviewState(state)
    return previewState.visible && previewState.preview != null
}

/**
 * Visible while the popup is enabled, something is unread and an agent's message was received; the
 * preview is built from that last notice message.
 */
internal fun launcherUnreadPreviewState(state: CymeraUiState): LauncherUnreadPreviewState {
    val message = state.lastNoticeMessage
    return LauncherUnreadPreviewState(
        visible = state.widgetInfo.icon_popup && state.unreadCount > 0 && message != null,
        preview = message?.let { launcherUnreadTemplatePreviewState(it, chatLanguage(state)) },
    )
}

/**
 * Templates give their text, title, attachments and buttons; an image or video gives one
 * attachment; any other kind gives its preview text.
 */
private fun launcherUnreadTemplatePreviewState(
    message: MessageItem,
    language: String,
): LauncherUnreadTemplatePreviewState {
    return when (message.msg_type) {
        MessageType.Template.value -> {
            val content = runCatching { CymeraJson.instance.parseToJsonElement(message.message).jsonObject }.getOrNull()
            val payload = content?.get("payload") as? JsonObject
            LauncherUnreadTemplatePreviewState(
                type = content?.launcherString("type").orEmpty(),
                text = payload?.launcherString("text").orEmpty(),
                title = payload?.launcherString("title").orEmpty(),
                actionText = "",
                attachments = launcherUnreadTemplateAttachments(payload?.get("attachments") as? JsonArray),
                buttons = (payload?.get("buttons") as? JsonArray).orEmpty().mapNotNull { it as? JsonObject }.map {
                    LauncherUnreadTemplateButtonState(
                        it.launcherString("text"),
                        it.launcherString("payload"),
                        it.launcherString("type"),
                        it.launcherString("url"),
                    )
                },
            )
        }
        MessageType.Image.value, MessageType.Video.value -> LauncherUnreadTemplatePreviewState(
            type = "",
            text = "",
            title = "",
            actionText = "",
            attachments = listOf(
                if (message.msg_type == MessageType.Image.value) {
                    LauncherUnreadTemplateAttachmentState("image", resizeOssImgUrl(message.message), 0)
                } else {
                    LauncherUnreadTemplateAttachmentState("video", message.message.trim(), 0)
                },
            ),
            buttons = emptyList(),
        )
        else -> LauncherUnreadTemplatePreviewState(
            type = "",
            text = messagePreviewState(message, language).displayText(),
            title = "",
            actionText = "",
            attachments = emptyList(),
            buttons = emptyList(),
        )
    }
}

/** Entries without a url are dropped; "type" falls back to "media_type", the duration to 0. */
internal fun launcherUnreadTemplateAttachments(attachments: JsonArray?): List<LauncherUnreadTemplateAttachmentState> {
    return attachments.orEmpty().mapNotNull { it as? JsonObject }.mapNotNull {
        val url = it.launcherString("url").ifEmpty { return@mapNotNull null }
        LauncherUnreadTemplateAttachmentState(
            it.launcherString("type").ifEmpty { it.launcherString("media_type") },
            url,
            it["duration"]?.jsonPrimitive?.intOrNull ?: 0,
        )
    }
}

private fun JsonObject.launcherString(key: String): String {
    return (get(key) as? JsonPrimitive)?.content.orEmpty()
}

internal fun launcherShowsColumnChannels(
    state: CymeraUiState,
): Boolean {
    val info = state.widgetInfo
    return info.integration_type == "column" &&
        !launcherShowsSidebar(state) &&
        launcherVisible(state) &&
        launcherColumnChannels(state).isNotEmpty()
}

internal fun launcherColumnChannels(
    state: CymeraUiState,
): List<String> {
    val info = state.widgetInfo
    // Column channels appear only for column integration, without a sidebar, while the launcher is
    // visible.
    if (info.integration_type != "column") return emptyList()
    if (launcherShowsSidebar(state)) return emptyList()
    if (!launcherVisible(state)) return emptyList()

    val sort = info.channel_sort
    // Configured sort is walked in reverse, e.g. sort [a,b,c] with channels [a,c] yields [c,a];
    // channels missing from the order are dropped.
    val iterationOrder = if (sort.isNotEmpty()) {
        sort.asReversed()
    } else {
        CHANNEL_ICON_SORT
    }
    return iterationOrder.filter { it in info.channel }
}

internal fun launcherLinePageCanOpen(
    state: CymeraUiState,
): Boolean {
    val info = state.widgetInfo
    // Needs a QR code and is never available in Demo mode.
    return info.integration_type == "column" &&
        !launcherShowsSidebar(state) &&
        launcherVisible(state) &&
        state.config.setting.mode != ChatMode.Demo.value &&
        info.show_line_config.qr_code.isNotEmpty()
}

internal fun launcherLinePageFrameUrl(
    widgetInfo: WidgetInfo,
): String {
    // Type "1" opens the bot URL; any other type uses the redirect URL.
    return if (widgetInfo.show_line_config.type == "1") {
        widgetInfo.show_line_config.bot_url
    } else {
        widgetInfo.show_line_config.redirect_url
    }
}

internal fun launcherShowsSidebar(
    state: CymeraUiState,
): Boolean {
    return launcherSidebarMode(state) != LauncherSidebarMode.None
}

internal fun launcherShowsChatEntry(
    state: CymeraUiState,
): Boolean {
    val info = state.widgetInfo
    // A chat entry exists if "chat" is configured, chat integration has any channel, or the home
    // page is enabled.
    return info.channel.contains("chat") ||
        (info.integration_type == "chat" && info.channel.isNotEmpty()) ||
        info.home_page.enabled
}

internal fun launcherSidebarMode(
    state: CymeraUiState,
): LauncherSidebarMode {
    val sidebar = state.widgetInfo.sidebar
    // Requires both the show flag and a visible launcher.
    if (!sidebar.show) return LauncherSidebarMode.None
    if (!launcherVisible(state)) return LauncherSidebarMode.None

    return when (sidebar.shrinkMode) {
        "sidebar" -> LauncherSidebarMode.Sidebar
        "single_icon" -> LauncherSidebarMode.SingleIcon
        else -> LauncherSidebarMode.None
    }
}

internal fun launcherSidebarLabel(
    state: CymeraUiState,
): String {
    val label = state.widgetInfo.sidebar.text
    // An empty sidebar text falls back to the localized "tips.contactUs" string.
    return if (label.isNotEmpty()) {
        label
    } else {
        chatText(chatLanguage(state), "tips.contactUs")
    }
}

internal fun launcherSidebarChannels(
    state: CymeraUiState,
): List<String> {
    if (!launcherShowsSidebar(state)) return emptyList()

    val info = state.widgetInfo
    val sort = info.channel_sort
    // Same ordering as column channels, but not limited to column integration.
    val iterationOrder = if (sort.isNotEmpty()) {
        sort.asReversed()
    } else {
        CHANNEL_ICON_SORT
    }
    return iterationOrder.filter { info.channel.contains(it) }
}

internal fun launcherSidebarShowsDirectSingleIconChannels(
    state: CymeraUiState,
): Boolean {
    return launcherSidebarMode(state) == LauncherSidebarMode.SingleIcon &&
        !launcherShowsChatEntry(state) &&
        launcherSidebarChannels(state).isNotEmpty()
}

internal fun launcherSidebarInitiallyExpanded(
    state: CymeraUiState,
    mode: LauncherSidebarMode,
): Boolean {
    // Starts expanded only in single-icon mode with no chat entry and at least one channel.
    return mode == LauncherSidebarMode.SingleIcon &&
        launcherSidebarShowsDirectSingleIconChannels(state)
}

internal fun launcherSidebarCollapsedAction(
    state: CymeraUiState,
): LauncherSidebarCollapsedAction {
    val channels = launcherSidebarChannels(state)
    val hasExternalChannels = !launcherShowsChatEntry(state) && channels.isNotEmpty()
    val hasMixedHomeEntry = state.widgetInfo.home_page.enabled &&
        !state.widgetInfo.channel.contains("chat") &&
        channels.isNotEmpty() &&
        state.widgetInfo.integration_type != "chat"

    // Branch order matters: external or mixed home entries expand before chat integration opens
    // chat directly.
    return when {
        hasExternalChannels || hasMixedHomeEntry -> LauncherSidebarCollapsedAction.Expand
        state.widgetInfo.integration_type == "chat" -> LauncherSidebarCollapsedAction.OpenChat
        state.widgetInfo.channel.size > 1 && channels.isNotEmpty() -> LauncherSidebarCollapsedAction.Expand
        else -> LauncherSidebarCollapsedAction.OpenChat
    }
}

internal fun launcherSingleIconCollapsedChannel(
    state: CymeraUiState,
): String {
    // Non-chat integrations show the "expand" icon when collapsed.
    return if (state.widgetInfo.integration_type == "chat") "chat" else "expand"
}

internal fun launcherSidebarChatEntryChannel(
    @Suppress("UNUSED_PARAMETER") state: CymeraUiState,
): String {
    // The sidebar chat entry always uses the "chat" channel, whatever the integration type.
    return "chat"
}

internal fun launcherSidebarOpenOrigin(
    state: CymeraUiState,
    mode: LauncherSidebarMode,
): String {
    // Sidebar mode always reports "jumpChat", whatever the channels.
    return when {
        mode == LauncherSidebarMode.Sidebar -> "jumpChat"
        launcherSidebarShowsDirectSingleIconChannels(state) -> "jumpChatBySingle"
        else -> "openHomeBySideBar"
    }
}

internal fun launcherHeightTargetMode(
    state: CymeraUiState,
): LauncherHeightTargetMode {
    // Sidebar takes precedence over the icon column once visible.
    return when {
        !launcherVisible(state) -> LauncherHeightTargetMode.None
        launcherSidebarMode(state) != LauncherSidebarMode.None -> LauncherHeightTargetMode.Sidebar
        else -> LauncherHeightTargetMode.IconColumn
    }
}

private const val LAUNCHER_UNREAD_PREVIEW_SIDE_GAP_DP = 16
