package com.cymera.chatwidget.data.remote

/**
 * Payload of a received chat message notice.
 */
data class ChatMsgReceiveNoticePayload(
    val chat_user_id: String,
    val sequence_id: String?,
    val sys_user_id: String?,
    val nickname: String?,
    val avatar: String?,
    val sys_user_avatar: String?,
)
