package com.cymera.chatwidget.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.cymera.chatwidget.core.CymeraRuntime
import com.cymera.chatwidget.core.CymeraUiState
import com.cymera.chatwidget.core.LauncherHeightTargetBounds
import com.cymera.chatwidget.domain.model.customEntryEntryIconUrl
import com.cymera.chatwidget.ui.theme.LocalWidgetThemePalette

/**
 * The launcher in a bottom corner: the LINE page, the column channels, then the main icon or the
 * sidebar, with the unread card beside it. Its bounds feed getSidebarHeight.
 */
@Composable
internal fun Launcher(runtime: CymeraRuntime, state: CymeraUiState) {
    val alignment = launcherHorizontalAlignment(state)
    val isStart = alignment == LauncherHorizontalAlignment.Start
    val cornerAlignment = if (isStart) Alignment.BottomStart else Alignment.BottomEnd
    val sidebarMode = launcherSidebarMode(state)
    val heightTargetMode = launcherHeightTargetMode(state)
    val bottomPadding = launcherBottomPaddingDp(state).dp
    val density = LocalDensity.current.density

    DisposableEffect(runtime) { LauncherDisposeEffect(runtime) }

    Box(Modifier.fillMaxSize()) {
        Column(
            modifier = Modifier
                .align(cornerAlignment)
                .padding(horizontal = LAUNCHER_SIDE_PADDING_DP.dp)
                .padding(bottom = bottomPadding),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = if (isStart) Alignment.Start else Alignment.End,
        ) {
            if (state.linePageVisible) {
                LauncherLinePage(runtime, state)
            }
            Column(
                modifier = Modifier.onGloballyPositioned { coordinates ->
                    // Reported in dp, like the web widget's CSS pixels.
                    if (heightTargetMode != LauncherHeightTargetMode.None) {
                        val bounds = coordinates.boundsInWindow()
                        runtime.registerLauncherSidebarHeightTarget(
                            heightTargetMode.name,
                            LauncherHeightTargetBounds(bounds.top / density, bounds.bottom / density),
                        )
                    }
                },
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = if (isStart) Alignment.Start else Alignment.End,
            ) {
                if (launcherShowsColumnChannels(state)) {
                    HeaderChannelList(runtime, launcherColumnChannels(state), state.widgetInfo, launcherColumn = true)
                }
                if (sidebarMode == LauncherSidebarMode.None) {
                    LauncherMainIcon(runtime, state, sidebarMode)
                } else {
                    LauncherSidebar(runtime, state, sidebarMode)
                }
            }
        }

        if (launcherShowsUnreadPreview(state)) {
            launcherUnreadPreviewState(state).preview?.let { preview ->
                val anchor = launcherUnreadPreviewAnchorState(alignment)
                val sideOffset = (LAUNCHER_SIDE_PADDING_DP + anchor.sideOffsetDp).dp
                LauncherUnreadPreview(
                    runtime = runtime,
                    state = state,
                    preview = preview,
                    modifier = Modifier
                        .align(cornerAlignment)
                        .padding(bottom = bottomPadding)
                        .padding(start = if (isStart) sideOffset else 0.dp, end = if (isStart) 0.dp else sideOffset),
                )
            }
        }
    }
}

/** The chat icon; while the window is open (Demo mode) it becomes a close icon. */
@Composable
private fun LauncherMainIcon(runtime: CymeraRuntime, state: CymeraUiState, sidebarMode: LauncherSidebarMode) {
    val palette = LocalWidgetThemePalette.current
    Box {
        ChannelIcon(
            channel = if (state.isChatOpen) "close" else launcherSidebarChatEntryChannel(state),
            size = ChannelIconSize.Large,
            backgroundColor = palette.normal,
            shadowElevationDp = 4,
            onClick = {
                if (state.isChatOpen) {
                    runtime.closeChat()
                } else {
                    runtime.openLauncherChat(launcherSidebarOpenOrigin(state, sidebarMode))
                }
            },
        )
        if (!state.isChatOpen && state.unreadCount > 0) {
            Box(
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .size(18.dp)
                    .background(Color(0xFFF53F3F), CircleShape),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    text = if (state.unreadCount > 99) "99+" else state.unreadCount.toString(),
                    color = Color.White,
                    fontSize = 10.sp,
                )
            }
        }
    }
}

/**
 * Collapsed, the sidebar is a labelled pill (Sidebar) or one icon (SingleIcon); a tap expands the
 * channels or opens the chat. Expanded, it lists the channels and a close icon that collapses it.
 */
@Composable
private fun LauncherSidebar(runtime: CymeraRuntime, state: CymeraUiState, mode: LauncherSidebarMode) {
    val palette = LocalWidgetThemePalette.current
    val uriHandler = LocalUriHandler.current
    var expanded by remember(mode) { mutableStateOf(launcherSidebarInitiallyExpanded(state, mode)) }

    if (expanded) {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            launcherSidebarChannels(state).forEach { channel ->
                ChannelIcon(
                    channel = channel,
                    size = ChannelIconSize.Medium,
                    remoteImageUrl = state.widgetInfo.customEntryEntryIconUrl(channel),
                    shadowElevationDp = 4,
                    onClick = { handleChannelClick(runtime, state.widgetInfo, channel, uriHandler::openUri) },
                )
            }
            ChannelIcon(
                channel = "close",
                size = ChannelIconSize.Medium,
                backgroundColor = palette.normal,
                shadowElevationDp = 4,
                onClick = { expanded = false },
            )
        }
        return
    }

    val onCollapsedClick = {
        when (launcherSidebarCollapsedAction(state)) {
            LauncherSidebarCollapsedAction.Expand -> expanded = true
            LauncherSidebarCollapsedAction.OpenChat -> runtime.openLauncherChat(launcherSidebarOpenOrigin(state, mode))
        }
    }
    if (mode == LauncherSidebarMode.Sidebar) {
        Row(
            modifier = Modifier
                .clip(RoundedCornerShape(100.dp))
                .background(palette.normal)
                .clickable(onClick = onCollapsedClick)
                .padding(horizontal = 12.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            ChannelIcon(
                channel = launcherSidebarChatEntryChannel(state),
                size = ChannelIconSize.ExtraSmall,
                backgroundColor = palette.normal,
            )
            Spacer(Modifier.width(6.dp))
            Text(text = launcherSidebarLabel(state), color = palette.chatButtonContent)
        }
    } else {
        ChannelIcon(
            channel = launcherSingleIconCollapsedChannel(state),
            size = ChannelIconSize.Large,
            backgroundColor = palette.normal,
            shadowElevationDp = 4,
            onClick = onCollapsedClick,
        )
    }
}

/** The card of the last unread message; a tap opens the chat, its close button dismisses it. */
@Composable
private fun LauncherUnreadPreview(
    runtime: CymeraRuntime,
    state: CymeraUiState,
    preview: LauncherUnreadTemplatePreviewState,
    modifier: Modifier = Modifier,
) {
    val style = launcherUnreadPreviewStyleState()
    val palette = LocalWidgetThemePalette.current
    val shape = RoundedCornerShape(style.cornerRadiusDp.dp)
    Box(modifier) {
        Column(
            modifier = Modifier
                .width(style.widthDp.dp)
                .heightIn(min = style.minHeightDp.dp, max = style.maxHeightDp.dp)
                .clip(shape)
                .background(style.backgroundColor)
                .border(style.borderWidthDp.dp, style.borderColor, shape)
                .clickable { runtime.openLauncherChat("IconPopup") }
                .padding(style.paddingDp.dp),
            verticalArrangement = Arrangement.spacedBy(style.titleGapDp.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                if (state.widgetInfo.avatar_url.isNotEmpty()) {
                    RemoteIconImage(imageUrl = state.widgetInfo.avatar_url, size = style.avatarSizeDp.dp)
                } else {
                    DefaultLogoAvatar(containerSizeDp = style.avatarSizeDp)
                }
                Spacer(Modifier.width(8.dp))
                Text(
                    text = state.assignUserInfo.nickname.ifBlank { state.widgetInfo.window_name },
                    color = style.secondaryTextColor,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            if (preview.title.isNotEmpty()) {
                Text(text = preview.title, color = style.textColor, fontWeight = FontWeight.SemiBold)
            }
            if (preview.text.isNotEmpty()) {
                Text(
                    text = preview.text,
                    color = style.textColor,
                    maxLines = 3,
                    modifier = Modifier.widthIn(max = style.textMaxWidthDp.dp),
                )
            }
            preview.attachments.forEach { attachment ->
                if (attachment.mediaType == "video") {
                    Box(
                        modifier = Modifier
                            .width(style.videoMaxWidthDp.dp)
                            .height(style.videoMaxHeightDp.dp)
                            .background(Color.Black, RoundedCornerShape(6.dp)),
                        contentAlignment = Alignment.Center,
                    ) {
                        Text(text = "▶", color = Color.White)
                    }
                } else {
                    RemoteImage(
                        imageUrl = attachment.url,
                        maxWidth = style.imageMaxWidthDp.dp,
                        maxHeight = style.imageMaxHeightDp.dp,
                    )
                }
            }
            if (preview.actionText.isNotEmpty()) {
                Text(text = preview.actionText, color = palette.normal)
            }
            preview.buttons.forEach { button ->
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(style.buttonHeightDp.dp)
                        .border(1.dp, style.borderColor, RoundedCornerShape(6.dp))
                        .padding(horizontal = style.buttonHorizontalPaddingDp.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(text = button.text, color = palette.normal, maxLines = 1)
                }
            }
        }
        Box(
            modifier = Modifier
                .align(Alignment.TopEnd)
                .offset(y = style.closeOffsetDp.dp)
                .size(style.closeSizeDp.dp)
                .background(style.closeBackgroundColor, CircleShape)
                .clickable(onClick = runtime::dismissUnreadPreview),
            contentAlignment = Alignment.Center,
        ) {
            WidgetIcon(unreadPreviewCloseIconState(), Color.White)
        }
    }
}

/** The LINE QR page of the column launcher: close, the QR code and a button opening LINE. */
@Composable
private fun LauncherLinePage(runtime: CymeraRuntime, state: CymeraUiState) {
    val uriHandler = LocalUriHandler.current
    val palette = LocalWidgetThemePalette.current
    Column(
        modifier = Modifier
            .width(260.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(Color.White)
            .border(1.dp, Color(0xFFE5E6EB), RoundedCornerShape(12.dp))
            .padding(12.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        TextButton(
            onClick = runtime::toggleLauncherLinePage,
            modifier = Modifier.align(Alignment.Start),
            content = LauncherButtonContents.closeButtonIcon,
        )
        RemoteImage(imageUrl = state.widgetInfo.show_line_config.qr_code, maxWidth = 180.dp, maxHeight = 180.dp)
        Button(
            onClick = { uriHandler.openUri(launcherLinePageFrameUrl(state.widgetInfo)) },
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(100.dp),
            colors = ButtonDefaults.buttonColors(containerColor = palette.normal),
            content = LauncherButtonContents.openLineButtonText,
        )
    }
}

private const val LAUNCHER_SIDE_PADDING_DP = 20
