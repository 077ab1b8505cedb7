/*
 * Holds a parsed notice push: type code, push time and payload.
 */
package com.cymera.chatwidget.data.remote

data class ChatMsgReceiveNoticeEvent(
    val notice_type: Int,
    val push_time: Long,
    val notice: ChatMsgReceiveNoticePayload
)
