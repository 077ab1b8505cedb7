/*
 * Provides the default channel list and turns a message into a string-keyed payload map.
 */
package com.cymera.chatwidget

/**
 * A new list is built on each call. It holds eleven entries in fixed order, each pairing a
 * ChannelType with its display label.
 */
fun defaultChannelEntries(): List<ChannelEntry> = listOf(
    ChannelEntry(type = ChannelType.LINE, label = "LINE"),
    ChannelEntry(type = ChannelType.LINE_APP, label = "Line App"),
    ChannelEntry(type = ChannelType.MESSENGER, label = "Messenger"),
    ChannelEntry(type = ChannelType.EMAIL, label = "Email"),
    ChannelEntry(type = ChannelType.TELEGRAM, label = "Telegram"),
    ChannelEntry(type = ChannelType.WHATSAPP, label = "WhatsApp"),
    ChannelEntry(type = ChannelType.INSTAGRAM, label = "Instagram"),
    ChannelEntry(type = ChannelType.TIKTOK, label = "TikTok"),
    ChannelEntry(type = ChannelType.VKONTAKTE, label = "VKontakte"),
    ChannelEntry(type = ChannelType.ZALO, label = "Zalo"),
    ChannelEntry(type = ChannelType.WEIXIN, label = "Weixin")
)

/**
 * Booleans become "1" or "0", so isRead = true gives "isRead" to "1". Status is sent as its name
 * in lower case, and sendType's webValue and msgType are turned into strings. The other values
 * pass through unchanged under snake_case keys, except tempId and isRead.
 */
fun MessageItem.toPayload(): Map<String, Any?> = mapOf(
    "id" to id,
    "send_type" to sendType.webValue.toString(),
    "msg_type" to msgType.toString(),
    "message" to message,
    "mid" to mid,
    "created_time" to createdTime,
    "tempId" to tempId,
    "status" to status.name.lowercase(),
    "sender_avatar" to senderAvatar,
    "chat_user_id" to chatUserId,
    "collection_type" to collectionType,
    "like_result" to likeResult,
    "is_withdraw" to if (isWithdraw) "1" else "0",
    "isRead" to if (isRead) "1" else "0",
    "auto_type" to autoType,
    "sender_name" to senderName,
    "c_m_id" to cMId,
    "is_stream" to if (isStream) "1" else "0",
    "is_stop" to if (isStop) "1" else "0",
    "sequence_id" to sequenceId
)
