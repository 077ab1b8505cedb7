/*
 * Renders the chat widget's home screen in Jetpack Compose from a CymeraUiState snapshot and sends
 * user actions to CymeraRuntime or the platform URI handler. HomePage stacks a brand header, a
 * localized welcome title, one main entry card, a grid of further channels, an optional helpdesk
 * button and a bottom bar, and it overlays a close button in the top-right corner.
 * homeChannelDisplayState decides which card and which channels appear. The private composables
 * draw the cards, avatar and close button, and they read the theme palette and chat language from
 * composition locals provided above them. State is only read here; every change goes through the
 * runtime callbacks.
 */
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
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.cymera.chatwidget.api.ChatMode
import com.cymera.chatwidget.core.CymeraRuntime
import com.cymera.chatwidget.core.CymeraUiState
import com.cymera.chatwidget.domain.model.WidgetInfo
import com.cymera.chatwidget.domain.model.customEntryEntryIconUrl
import com.cymera.chatwidget.domain.model.helpdeskUrl
import com.cymera.chatwidget.domain.model.isHelpdeskEnabled
import com.cymera.chatwidget.ui.theme.LocalWidgetThemePalette

@Composable
fun HomePage(
    runtime: CymeraRuntime,
    state: CymeraUiState
) {
    val uriHandler = LocalUriHandler.current
    val theme = LocalWidgetThemePalette.current
    val language = LocalChatLanguage.current
    // The preview is built only when homeLastConversationMessage returns a message; when it
    // returns null, HomeChatEntryCard falls back to the localized "btn.message" text.
    val messagePreview = homeLastConversationMessage(state)?.let { message ->
        messagePreviewState(message, language)
    }
    val channelDisplayState = homeChannelDisplayState(state)

    // White is painted first and the theme gradient is drawn over it, so any translucent gradient
    // colours show against white rather than against whatever lies behind the widget.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.White)
            .background(
                Brush.linearGradient(
                    listOf(
                        theme.gradientStart,
                        theme.gradientEnd,
                        Color.White
                    )
                )
            ),
        contentAlignment = Alignment.TopStart
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(HOME_PAGE_CONTENT_PADDING_DP.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // The offset moves the header down 10dp when drawn without changing its layout size,
            // so the 26dp spacer below is still measured from the unshifted row.
            Row(
                modifier = Modifier.offset(y = 10.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                HomeBrandAvatar(state)
                Spacer(Modifier.width(10.dp))
                Text(
                    text = state.widgetInfo.window_name,
                    color = Color(0xFF1D2129),
                    fontWeight = FontWeight.SemiBold,
                    style = MaterialTheme.typography.titleMedium
                )
            }

            Spacer(Modifier.height(26.dp))
            // A blank home-page title, including one made only of spaces, falls back to the
            // widget's welcome text before localization; the brush in the text style paints the
            // glyphs themselves with the theme's text gradient.
            Text(
                text = localizedWidgetWelcomeText(
                    state.widgetInfo.home_page.title.ifBlank {
                        state.widgetInfo.welcome
                    },
                    language
                ),
                style = MaterialTheme.typography.headlineSmall.copy(
                    brush = Brush.linearGradient(
                        listOf(
                            theme.textGradientStart,
                            theme.textGradientEnd
                        )
                    ),
                    fontWeight = FontWeight.Bold,
                    lineHeight = 34.sp
                )
            )

            Spacer(Modifier.height(28.dp))
            val mainChannel = channelDisplayState.mainChannel
            // mainChannel is copied into a local val so the null check smart-casts it; when either
            // the flag is false or the channel is null, no main card is drawn at all.
            if (channelDisplayState.showMainCard && mainChannel != null) {
                // The flag picks between two cards. The reception chat card opens the in-widget
                // chat page, and the channel card hands the main channel to handleChannelClick.
                if (channelDisplayState.showReceptionChatCard) {
                    HomeChatEntryCard(
                        title = state.assignUserInfo.nickname.ifBlank {
                            state.widgetInfo.window_name
                        },
                        preview = messagePreview,
                        onEnterChat = runtime::enterChatPage
                    )
                } else {
                    // Both the large channel icon and the contact button in this card call the
                    // same lambda, so one tap path covers both.
                    HomeMainChannelEntryCard(
                        channel = mainChannel,
                        widgetInfo = state.widgetInfo,
                        onContact = {
                            handleChannelClick(
                                runtime = runtime,
                                widgetInfo = state.widgetInfo,
                                channel = mainChannel,
                                openUri = uriHandler::openUri
                            )
                        }
                    )
                }
            }

            // The spacer sits inside the check so that an empty grid leaves no stray gap.
            if (channelDisplayState.gridChannels.isNotEmpty()) {
                Spacer(Modifier.height(18.dp))
                ChannelList(runtime = runtime, channels = channelDisplayState.gridChannels, widgetInfo = state.widgetInfo)
            }

            if (state.widgetInfo.isHelpdeskEnabled()) {
                Spacer(Modifier.height(12.dp))
                Button(
                    onClick = {
                        if (state.config.setting.mode != ChatMode.Demo.value) {
                            uriHandler.openUri(state.widgetInfo.helpdeskUrl())
                        }
                    },
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(100.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = theme.normal)
                ) {
                    WidgetIcon(homeHelpIconState(), theme.onNormal)
                    Spacer(Modifier.width(6.dp))
                    Text(
                        text = localizedHelpdeskTitle(state.widgetInfo, language),
                        color = Color.White
                    )
                }
            }

            // This weighted spacer takes up all leftover height in the full-size Column, which
            // pushes the bottom bar to the bottom edge; if the content is taller than the screen,
            // the spacer gets no height.
            Spacer(Modifier.weight(1f))
            BottomBarWithReportContext(
                widgetInfo = state.widgetInfo,
                setting = state.config.setting,
                pluginId = state.config.license,
                chatUserId = state.chatUserId,
                sourceUrl = state.lastTrackedUrl,
                modifier = Modifier.fillMaxWidth()
            )
        }
        // The close button is a later child of the Box, so it is drawn over the Column and
        // receives taps in its corner ahead of any content underneath.
        if (homePageShowsCloseButton(state)) {
            val layoutState = homePageCloseButtonLayoutState()
            HomePageCloseButton(
                onClose = runtime::closeChat,
                sizeDp = layoutState.touchSizeDp,
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .padding(
                        top = layoutState.topPaddingDp.dp,
                        end = layoutState.endPaddingDp.dp
                    )
            )
        }
    }
}

/**
 * sizeDp sets the whole clickable area, so the touch target can be larger than the icon, which is
 * centred inside it.
 */
@Composable
private fun HomePageCloseButton(
    onClose: () -> Unit,
    sizeDp: Int,
    modifier: Modifier = Modifier
) {
    Box(
        modifier = modifier
            .size(sizeDp.dp)
            .clickable(onClick = onClose),
        contentAlignment = Alignment.Center
    ) {
        WidgetIcon(homePageCloseIconState(), WIDGET_ICON_COLOR)
    }
}

/**
 * Card for a single main contact channel: a large channel icon, which may use a custom remote
 * image from the widget info, above a full-width contact button.
 */
@Composable
private fun HomeMainChannelEntryCard(
    channel: String,
    widgetInfo: WidgetInfo,
    onContact: () -> Unit
) {
    val theme = LocalWidgetThemePalette.current
    // Modifier order matters here: the clip comes before the background so the white fill gets
    // rounded corners, and the padding comes last so it insets the content inside the border
    // rather than outside it.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(6.dp))
            .background(Color.White)
            .border(1.dp, Color(0xFFE5E6EB), RoundedCornerShape(6.dp))
            .padding(14.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        ChannelIcon(
            channel = channel,
            size = ChannelIconSize.Large,
            remoteImageUrl = widgetInfo.customEntryEntryIconUrl(channel),
            onClick = onContact
        )
        Spacer(Modifier.height(12.dp))
        Button(
            onClick = onContact,
            modifier = Modifier
                .fillMaxWidth()
                .height(38.dp),
            shape = RoundedCornerShape(100.dp),
            colors = ButtonDefaults.buttonColors(containerColor = theme.normal)
        ) {
            // The language is read from the composition local at this point rather than passed in,
            // so the label follows whatever language is provided around the card.
            Text(text = chatText(LocalChatLanguage.current, "btn.contact"), color = Color.White)
        }
    }
}

/**
 * Only an empty avatar_url selects the default logo. A URL made only of whitespace is still passed
 * to RemoteIconImage.
 */
@Composable
private fun HomeBrandAvatar(state: CymeraUiState) {
    if (state.widgetInfo.avatar_url.isNotEmpty()) {
        RemoteIconImage(imageUrl = state.widgetInfo.avatar_url, size = HOME_PAGE_BRAND_AVATAR_SIZE_DP.dp)
    } else {
        DefaultLogoAvatar(containerSizeDp = HOME_PAGE_BRAND_AVATAR_SIZE_DP)
    }
}

/**
 * Card that leads into the chat page: a small chat icon, a title and a one-line preview of the
 * last message, above a full-width button that calls onEnterChat.
 */
@Composable
private fun HomeChatEntryCard(
    title: String,
    preview: MessagePreviewState?,
    onEnterChat: () -> Unit
) {
    val theme = LocalWidgetThemePalette.current
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(6.dp))
            .background(Color.White)
            .border(1.dp, Color(0xFFE5E6EB), RoundedCornerShape(6.dp))
            .padding(14.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // This icon has no click handler, so only the button below enters the chat.
            ChannelIcon(
                channel = "chat",
                backgroundColor = theme.normal,
                size = ChannelIconSize.Small
            )
            Spacer(Modifier.width(10.dp))
            // The weight lets this column take all width left after the icon and spacer, which
            // keeps long titles or previews from pushing the row past the card.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                Text(
                    text = title,
                    color = Color(0xFF1D2129),
                    fontWeight = FontWeight.SemiBold,
                    style = MaterialTheme.typography.labelMedium
                )
                // A preview that is present is shown through displayText; a null preview shows the
                // localized "btn.message" string instead.
                Text(
                    text = preview?.displayText()
                        ?: chatText(LocalChatLanguage.current, "btn.message"),
                    color = Color(0xFF4E5969),
                    style = MaterialTheme.typography.bodySmall
                )
            }
        }
        Spacer(Modifier.height(12.dp))
        Button(
            onClick = onEnterChat,
            modifier = Modifier
                .fillMaxWidth()
                .height(38.dp),
            shape = RoundedCornerShape(100.dp),
            colors = ButtonDefaults.buttonColors(containerColor = theme.normal)
        ) {
            Text(text = chatText(LocalChatLanguage.current, "btn.tap_to_chat"), color = Color.White)
        }
    }
}
