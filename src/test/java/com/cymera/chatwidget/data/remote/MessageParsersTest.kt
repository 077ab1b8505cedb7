package com.cymera.chatwidget.data.remote

import com.cymera.chatwidget.domain.model.MessageItem
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class MessageParsersTest {
    private fun received(message: String) = ChatMsgReceiveMessageEventParser.parse("""{"data":$message}""")

    @Test
    fun agentReplyBecomesMessageItem() {
        val item = received(
            """{"sequence_id":"12","sender_type":"2","msg_type":"1","content":{"msg":"hi","quote_chat":"q"},
            "send_time":1700000000123,"chat_user_id":"u1","sender_name":"Ann","sender_avatar":"a.png",
            "is_withdraw":"0","read_time":0,"client_expand_info":{"c_m_id":"c1"}}""",
        )
        assertEquals(
            MessageItem(
                id = "12", send_type = "2", msg_type = "1", message = "hi", mid = "12",
                created_time = 1700000000123, chat_user_id = "u1", sender_avatar = "a.png", sender_name = "Ann",
                isRead = "0", c_m_id = "c1", quote_chat = "q",
            ),
            item,
        )
    }

    @Test
    fun sendTimeOfElevenDigitsGetsMilliseconds() {
        fun time(value: String) = received(
            """{"sequence_id":1,"sender_type":"3","msg_type":"1","content":{},"send_time":$value,"chat_user_id":"u","read_time":"5"}""",
        )
        assertEquals(1700000000123L, time("1700000000123").created_time)
        assertEquals(17000000000000L, time("17000000000").created_time)
        assertEquals(1700000000L, time("\"1700000000.5\"").created_time)
        // A bot text is streamed, and a non-zero read_time marks it read; a missing msg becomes "{}".
        val bot = time("1")
        assertEquals("1" to "1", bot.is_stream to bot.isRead)
        assertEquals("{}", bot.message)
        // A JSON null read_time is unread.
        val unread = received(
            """{"sequence_id":1,"sender_type":"2","msg_type":"1","content":{},"send_time":1,"chat_user_id":"u","read_time":null}""",
        )
        assertEquals("0", unread.isRead)
    }

    @Test
    fun templateInviteAndLikeResult() {
        val item = received(
            """{"sequence_id":"9","sender_type":"2","msg_type":"3","send_time":1,"chat_user_id":"u",
            "content":{"msg":{"type":"invite_evalution","payload":{"likes":[]},"like_result":{"like":"1"}}}}""",
        )
        assertEquals(mapOf("like" to "1"), item.like_result)
        assertEquals(0, item.status)
        assertTrue(item.tempId.startsWith("temp_"))
        assertEquals("""{"type":"invite_evalution","payload":{"likes":[]},"like_result":{"like":"1"}}""", item.message)
        val plain = received(
            """{"sequence_id":"9","sender_type":"2","msg_type":"3","send_time":1,"chat_user_id":"u","content":{"msg":"{\"type\":\"card\"}"}}""",
        )
        assertEquals(emptyMap<String, String>() to null, plain.like_result to plain.status)
        // A template whose payload is null has no likes.
        val noPayload = received(
            """{"sequence_id":"9","sender_type":"2","msg_type":"3","send_time":1,"chat_user_id":"u","content":{"msg":{"payload":null}}}""",
        )
        assertEquals(emptyMap<String, String>(), noPayload.like_result)
    }

    @Test
    fun echoMergesIntoTheLocalMessage() {
        val local = MessageItem(
            id = "temp_1", send_type = "1", msg_type = "1", message = "hello", mid = "temp_1", created_time = 5,
            tempId = "temp_1", c_m_id = "c9", type = "promotionalCard",
        )
        val echo = ChatMsgSendMessageEventResponseParser.parse(
            """{"code":0,"data":{"message":{"sequence_id":"33","content":{"msg":"hello"},"send_time":"17000000001","chat_user_id":"u2"}}}""",
            local,
        )
        assertEquals(
            local.copy(id = "33", mid = "33", created_time = 17000000001000, chat_user_id = "u2"),
            echo,
        )
    }

    @Test
    fun noticeParserReadsAssignment() {
        val notice = ChatMsgReceiveNoticeEventParser.parse(
            """{"data":{"notice_type":1,"push_time":1700000000000,"notice":{"chat_user_id":"u","sys_user_id":"7","nickname":"Bo"}}}""",
        )
        assertEquals(1 to 1700000000000L, notice.notice_type to notice.push_time)
        assertEquals(ChatMsgReceiveNoticePayload("u", null, "7", "Bo", null, null), notice.notice)
        assertThrows(NumberFormatException::class.java) {
            ChatMsgReceiveNoticeEventParser.parse("""{"data":{"notice_type":1,"push_time":"1.5","notice":{"chat_user_id":"u"}}}""")
        }
    }

    @Test
    fun messageListWrapsEachItem() {
        val list = """{"code":0,"data":{"messages":[
            {"sequence_id":"1","sender_type":"1","msg_type":"1","content":{"msg":"a"},"send_time":1,"chat_user_id":"u"},
            {"sequence_id":"2","sender_type":"2","msg_type":"1","content":{"msg":"b"},"send_time":2,"chat_user_id":"u"}]}}""".parseMessageList()
        assertEquals(listOf("a", "b"), list.map { it.message })
        assertNull(list.first().status)
    }
}
