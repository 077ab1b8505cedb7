/*
 * Parses a notice push JSON body into a ChatMsgReceiveNoticeEvent. It reads notice_type and
 * push_time from the "data" object and builds the payload from data.notice. Of the payload fields,
 * only chat_user_id is required; the others may be absent.
 */
package com.cymera.chatwidget.data.remote

import com.cymera.chatwidget.data.serialization.CymeraJson
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

object ChatMsgReceiveNoticeEventParser {
    fun parse(responseBody: String): ChatMsgReceiveNoticeEvent {
        val root = CymeraJson.instance.parseToJsonElement(responseBody).jsonObject
        val data = root.getValue("data").jsonObject
        val notice = data.getValue("notice").jsonObject
        // notice_type and push_time must be integer text; toInt or toLong throws on "1.5". Absent
        // optional fields stay null, but a JSON null value yields the string "null" because
        // content is read rather than contentOrNull.
        return ChatMsgReceiveNoticeEvent(
            notice_type = data.getValue("notice_type").jsonPrimitive.content.toInt(),
            push_time = data.getValue("push_time").jsonPrimitive.content.toLong(),
            notice = ChatMsgReceiveNoticePayload(
                chat_user_id = notice.getValue("chat_user_id").jsonPrimitive.content,
                sequence_id = notice["sequence_id"]?.jsonPrimitive?.content,
                sys_user_id = notice["sys_user_id"]?.jsonPrimitive?.content,
                nickname = notice["nickname"]?.jsonPrimitive?.content,
                avatar = notice["avatar"]?.jsonPrimitive?.content,
                sys_user_avatar = notice["sys_user_avatar"]?.jsonPrimitive?.content
            )
        )
    }
}
