/*
 * Builds and draws a circular icon for a chat channel named by a string. channelIconSpec combines
 * per-channel lookups into one spec: drawable resource name, web icon names, background color and
 * glyph size. ChannelIcon reads its sizes, background and description from that spec. A custom
 * entry channel with a non-empty URL shows a remote image; every other channel draws a bundled
 * drawable, tinted only when a tint is given. Unlisted channels fall back to the chat drawable, a
 * default background and no web icon names.
 */
package com.cymera.chatwidget.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

import com.cymera.chatwidget.R

/** 根据渠道生成图标展示模型（资源名 / Web 图标名 / 背景色 / 尺寸）。 */
internal fun channelIconSpec(channel: String, size: ChannelIconSize): ChannelIconSpec =
    ChannelIconSpec(
        channel = channel,
        contentDescription = channel,
        iconResourceName = iconResourceName(channel),
        webIconNames = webIconNames(channel),
        backgroundColor = channelIconBackgroundColor(channel),
        containerSizeDp = size.containerSizeDp,
        iconSizeDp = channelIconGlyphSize(channel, size),
        text = "",
    )

@Composable
fun ChannelIcon(
    channel: String,
    size: ChannelIconSize,
    modifier: Modifier = Modifier,
    remoteImageUrl: String = "",
    backgroundColor: Color? = null,
    /** 非 null 时用 tint 绘制单色图标。 */
    iconTint: Color? = null,
    /** 大于 0 时绘制圆形阴影。 */
    shadowElevationDp: Int = 0,
    onClick: (() -> Unit)? = null,
) {
    // The spec is rebuilt on every recomposition from channel and size alone; overrides passed to
    // ChannelIcon never change it.
    val spec = channelIconSpec(channel, size)
    // Appended last, after clip and background, so the click ripple is drawn inside the circle.
    val clickModifier =
        if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier
    // The order matters: the shadow comes before clip so it is drawn outside the circular clip,
    // and the background comes after clip so the fill is round. A non-null backgroundColor
    // replaces the spec color.
    val roundedModifier =
        modifier
            .size(spec.containerSizeDp.dp)
            .then(
                if (shadowElevationDp > 0) {
                    // clip = false keeps the shadow modifier from clipping content itself; the
                    // following clip does that.
                    Modifier.shadow(elevation = shadowElevationDp.dp, shape = CircleShape, clip = false)
                } else {
                    Modifier
                },
            )
            .clip(CircleShape)
            .background(backgroundColor ?: spec.backgroundColor)
            .then(clickModifier)

    Box(modifier = roundedModifier, contentAlignment = Alignment.Center) {
        // A custom channel with an empty URL takes the drawable branch and gets the chat drawable
        // through the else case.
        if (isCustomEntryChannel(channel) && remoteImageUrl.isNotEmpty()) {
            // Sized to the whole container rather than the glyph size, so the image fills the
            // circle.
            RemoteIconImage(
                imageUrl = remoteImageUrl,
                size = spec.containerSizeDp.dp,
            )
        } else {
            // Icon recolors the drawable with the tint; Image keeps the drawable's own colors.
            if (iconTint != null) {
                Icon(
                    painter = painterResource(channelIconDrawableRes(channel)),
                    contentDescription = spec.contentDescription,
                    modifier = Modifier.size(spec.iconSizeDp.dp),
                    tint = iconTint,
                )
            } else {
                Image(
                    painter = painterResource(channelIconDrawableRes(channel)),
                    contentDescription = spec.contentDescription,
                    modifier = Modifier.size(spec.iconSizeDp.dp),
                )
            }
        }
    }
}

/**
 * Matching is exact and case-sensitive; any other string, custom channels included, yields the
 * chat drawable.
 */
private fun channelIconDrawableRes(channel: String): Int =
    when (channel) {
        "messenger" -> R.drawable.ic_ssc_channel_messenger
        "telegram" -> R.drawable.ic_ssc_channel_telegram
        "expand" -> R.drawable.ic_ssc_channel_expand
        "tiktok" -> R.drawable.ic_ssc_channel_tiktok
        "weixin" -> R.drawable.ic_ssc_channel_weixin
        "line" -> R.drawable.ic_ssc_channel_line
        "lineApp" -> R.drawable.ic_ssc_channel_line_app
        "close" -> R.drawable.ic_ssc_channel_close
        "instagram" -> R.drawable.ic_ssc_channel_instagram
        "whatsapp" -> R.drawable.ic_ssc_channel_whatsapp
        "zalo" -> R.drawable.ic_ssc_channel_zalo
        "chat" -> R.drawable.ic_ssc_channel_chat
        "vkontakte" -> R.drawable.ic_ssc_channel_vkontakte
        "email" -> R.drawable.ic_ssc_channel_email
        else -> R.drawable.ic_ssc_channel_chat
    }

/**
 * Only the first character is lowercased, so "WhatsApp" gives "ic_ssc_channel_whatsApp"; "lineApp"
 * is special-cased because the rule would keep its capital A.
 */
private fun iconResourceName(channel: String): String =
    when (channel) {
        "lineApp" -> "ic_ssc_channel_line_app"
        else -> "ic_ssc_channel_${channel.replaceFirstChar { it.lowercase() }}"
    }

/**
 * Unlisted channels get an empty list.
 */
private fun webIconNames(channel: String): List<String> =
    when (channel) {
        "messenger" -> listOf("messenger")
        "telegram" -> listOf("telegram")
        "expand" -> listOf("icon-default-fill", "icon-default-fill")
        "tiktok" -> listOf("tiktok")
        "weixin" -> listOf("weixin")
        "line" -> listOf("line1")
        "lineApp" -> listOf("lineapp")
        "close" -> listOf("icon-closure-circle")
        "instagram" -> listOf("instagram")
        "whatsapp" -> listOf("whatsapp-fill")
        "zalo" -> listOf("zalo")
        "chat" -> listOf("msg1", "msg2")
        "vkontakte" -> listOf("vkontakte")
        "email" -> listOf("email")
        else -> emptyList()
    }

/**
 * Example: "expand" at Large gives minOf(36, 26) = 26, and at ExtraSmall gives 16. "close" is 18
 * at Small and 26 at every other size, whatever the container.
 */
private fun channelIconGlyphSize(
    channel: String,
    size: ChannelIconSize,
): Int =
    when {
        channel == "expand" -> minOf(size.iconSizeDp, 26)
        channel == "close" ->
            when (size) {
                ChannelIconSize.Small -> 18
                else -> 26
            }
        else -> size.iconSizeDp
    }

/**
 * Several channels share a color; any unlisted channel, custom ones included, gets the else color.
 */
private fun channelIconBackgroundColor(channel: String): Color =
    when (channel) {
        "messenger" -> Color(0xFF0A7CFF)
        "telegram" -> Color(0xFF26A6E7)
        "whatsapp" -> Color(0xFF4DC247)
        "zalo" -> Color(0xFF1976D2)
        "chat" -> Color(0xFF1762F6)
        "line" -> Color(0xFF00C300)
        "lineApp" -> Color(0xFF00C300)
        "instagram" -> Color(0xFFFF005E)
        "tiktok" -> Color.Black
        "vkontakte" -> Color(0xFF1976D2)
        "email" -> Color(0xFFFF485F)
        "expand" -> Color(0xFF1762F6)
        "close" -> Color(0xFF1762F6)
        "weixin" -> Color(0xFF3CAF34)
        else -> Color(0xFF7F7F7F)
    }

/**
 * Exact, case-sensitive match on three ids; only these may show a remote image.
 */
private fun isCustomEntryChannel(channel: String): Boolean =
    channel == "custom_1" || channel == "custom_2" || channel == "custom_3"
