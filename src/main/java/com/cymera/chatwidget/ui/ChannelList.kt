/*
 * Renders a set of channel ids as clickable entries and routes every click through one dispatcher.
 * ChannelList lays them out as full-width rows with an icon, a readable label and a go-to icon.
 * HeaderChannelList lays them out as a horizontal strip of icons whose size, image source and
 * shadow depend on its two flags. Both build each click handler with remember and call
 * handleChannelClick, which checks demo mode, the chat channel, the launcher line page and custom
 * entries in that order before falling back to emitting a callback.
 */
package com.cymera.chatwidget.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.unit.dp
import com.cymera.chatwidget.api.ChatMode
import com.cymera.chatwidget.core.CymeraRuntime
import com.cymera.chatwidget.domain.model.WidgetInfo
import com.cymera.chatwidget.domain.model.channelCallbackEventName
import com.cymera.chatwidget.domain.model.channelCallbackPayload
import com.cymera.chatwidget.domain.model.channelOpenUri
import com.cymera.chatwidget.domain.model.customEntryChatIconUrl
import com.cymera.chatwidget.domain.model.customEntryEntryIconUrl

@Composable
fun ChannelList(
    runtime: CymeraRuntime,
    channels: List<String>,
    widgetInfo: WidgetInfo
) {
    val uriHandler = LocalUriHandler.current

    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        channels.forEach { channel ->
            val onClick = remember(runtime, widgetInfo, channel, uriHandler) {
                { handleChannelClick(runtime, widgetInfo, channel, uriHandler::openUri) }
            }

            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(8.dp))
                    .background(Color.White)
                    .border(1.dp, Color(0xFFE5E6EB), RoundedCornerShape(8.dp))
                    .clickable(onClick = onClick)
                    .padding(horizontal = 14.dp, vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // List rows always use the entry icon URL, the same source the launcher column
                // uses in HeaderChannelList.
                ChannelIcon(
                    channel = channel,
                    size = ChannelIconSize.Small,
                    remoteImageUrl = widgetInfo.customEntryEntryIconUrl(channel)
                )
                Spacer(modifier = Modifier.width(12.dp))
                Text(
                    text = channel.toChannelLabel(),
                    color = Color(0xFF1D2129),
                    style = MaterialTheme.typography.bodyMedium
                )
                // The weighted spacer takes all leftover width in the row, which pushes the go-to
                // icon to the right edge.
                Spacer(modifier = Modifier.weight(1f))
                ChannelListGoToIcon()
            }
        }
    }
}

@Composable
fun HeaderChannelList(
    runtime: CymeraRuntime,
    channels: List<String>,
    widgetInfo: WidgetInfo,
    launcherColumn: Boolean = false,
    compact: Boolean = false
) {
    val uriHandler = LocalUriHandler.current
    Row(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top
    ) {
        channels.forEach { channel ->
            val size = when {
                // launcherColumn is checked first, so when both flags are true the icon is Medium,
                // not HeaderCollapsed.
                launcherColumn -> ChannelIconSize.Medium
                compact -> ChannelIconSize.HeaderCollapsed
                else -> ChannelIconSize.HeaderExpanded
            }
            // The launcher column shows the entry icon, while the header shows the chat icon for
            // the same channel.
            val iconUrl = if (launcherColumn) {
                widgetInfo.customEntryEntryIconUrl(channel)
            } else {
                widgetInfo.customEntryChatIconUrl(channel)
            }
            val shadowElevationDp = if (launcherColumn) 4 else 0
            // launcherColumn is a key because it changes which branch handleChannelClick takes for
            // "line".
            val onClick = remember(runtime, widgetInfo, channel, uriHandler, launcherColumn) {
                {
                    handleChannelClick(
                        runtime = runtime,
                        widgetInfo = widgetInfo,
                        channel = channel,
                        openUri = uriHandler::openUri,
                        launcherColumn = launcherColumn
                    )
                }
            }
            ChannelIcon(
                channel = channel,
                size = size,
                remoteImageUrl = iconUrl,
                shadowElevationDp = shadowElevationDp,
                onClick = onClick
            )
        }
    }
}

fun handleChannelClick(
    runtime: CymeraRuntime,
    widgetInfo: WidgetInfo,
    channel: String,
    openUri: (String) -> Unit,
    launcherColumn: Boolean = false
) {
    // In demo mode only the chat channel reacts to clicks.
    if (runtime.config.setting.mode == ChatMode.Demo.value && channel != "chat") {
        return
    }
    // Under Demo, every channel except "chat" has already returned above, so each branch below
    // runs only outside demo mode.
    if (channel == "chat") {
        runtime.openLauncherChat("openHomeBySideBar")
        return
    }
    // The line page toggles only from the launcher column and only when launcherLinePageCanOpen
    // allows it for the current state; otherwise "line" falls through to the callback path.
    if (
        launcherColumn &&
        channel == "line" &&
        launcherLinePageCanOpen(runtime.state.value)
    ) {
        runtime.toggleLauncherLinePage()
        return
    }
    if (channel.isCustomEntryChannel()) {
        runtime.openCustomEntry(channel)
        // The custom entry is opened even when no URI is configured; the URI is opened only if
        // channelOpenUri returns non-null.
        widgetInfo.channelOpenUri(channel)?.let(openUri)
        return
    }

    // Any other channel emits its callback event first, and then opens its URI only if one exists.
    runtime.callbacks.emit(
        eventName = channelCallbackEventName(channel),
        payload = widgetInfo.channelCallbackPayload(channel)
    )
    widgetInfo.channelOpenUri(channel)?.let(openUri)
}

private fun String.isCustomEntryChannel(): Boolean {
    // Only these three ids count as custom entries, so an id like "custom_4" goes to the callback
    // path.
    return this == "custom_1" || this == "custom_2" || this == "custom_3"
}

private fun String.toChannelLabel(): String {
    // Unknown ids are shown unchanged, so a row for "custom_1" is labelled "custom_1".
    return when (this) {
        "vkontakte" -> "VKontakte"
        "whatsapp" -> "Whatsapp"
        "lineApp" -> "Line App"
        "tiktok" -> "TikTok"
        "telegram" -> "Telegram"
        "messenger" -> "Messenger"
        "instagram" -> "Instagram"
        "weixin" -> "Weixin"
        "line" -> "Line"
        "chat" -> "Chat"
        "email" -> "Email"
        "zalo" -> "Zalo"
        else -> this
    }
}
