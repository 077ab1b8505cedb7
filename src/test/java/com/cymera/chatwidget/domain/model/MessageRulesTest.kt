package com.cymera.chatwidget.domain.model

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class MessageRulesTest {
    private fun msg(id: String, type: String = "1", message: String = "hi", mid: String = "", time: Long = 0, tempId: String = "", cmid: String = "") =
        MessageItem(id = id, send_type = "1", msg_type = type, message = message, mid = mid, created_time = time, tempId = tempId, c_m_id = cmid)

    @Test
    fun sortsByTimeThenNumericIdAndHidesSystemNotices() {
        val list = listOf(msg("b", time = 2), msg("10", time = 1), msg("9", time = 1), msg("a", time = 2))
        assertEquals(listOf("9", "10", "b", "a"), sortMessageList(list).map { it.id })
        val notices = listOf(msg("1", type = "8", message = """{"type":"join_session"}"""), msg("2", type = "8", message = "{}"), msg("3", type = "8", message = "x"))
        assertEquals(listOf(true, false, false), notices.map(::isDisplayableMessage))
    }

    @Test
    fun recoversUnsentLocalMessagesAsFailedAndRetriesThem() {
        val text = msg("temp_1", tempId = "t1")
        val interruptedUpload = msg("", type = "2", message = "content://a", mid = "retry_2")
        val uploadedImage = msg("temp_3", type = "2", message = "https://x/a.png", tempId = "t3")
        val recovered = recoverFailedLocalMessages(listOf(text, interruptedUpload, uploadedImage, msg("42"), msg("temp_4", type = "3")), 1700)
        assertEquals(listOf("fail_1700", "fail_1700", "fail_1700", "", ""), recovered.map { it.mid })
        assertEquals("temp_1", recovered[0].id)
        assertTrue(isSendingLocalMessage(interruptedUpload))
        assertTrue(isFailedMessage(recovered[1]))
        assertFalse(isSendingLocalMessage(recovered[1]))
        assertEquals(text.copy(mid = "retry_42"), retrySendMessageItem(recovered[0], 42))
        assertNull(retrySendMessageItem(msg("temp_5", type = "2", message = "content://b", tempId = "t5"), 42))
        assertNull(retrySendMessageItem(msg("temp_6"), 42))
    }

    @Test
    fun mergesTheVisitorEchoIntoItsLocalMessageOnce() {
        val local = msg("temp_1", mid = "temp_1", time = 5, tempId = "t1", cmid = "c1").copy(sender_name = "me")
        val echo = msg("99", message = "hi!", mid = "m99", time = 7, cmid = "c1").copy(chat_user_id = "u")
        val merged = mergeVisitorEchoMessage(listOf(msg("1"), local), echo)
        assertEquals(local.copy(id = "99", message = "hi!", mid = "m99", created_time = 7, chat_user_id = "u"), merged)
        assertNull(mergeVisitorEchoMessage(listOf(merged!!), echo))
        assertNull(mergeVisitorEchoMessage(listOf(local), echo.copy(send_type = "2")))
    }

    @Test
    fun routesSendsAndQueuesThemForRetry() {
        assertNull(sendMessageByMode(isDemo = true, support_retry = true, sendMode = "http", type = "send"))
        assertEquals("http", sendMessageByMode(isDemo = false, support_retry = true, sendMode = "ws", type = "retry"))
        assertEquals("ws", sendMessageByMode(isDemo = false, support_retry = false, sendMode = "http", type = "retry"))
        val queue = MessageSendQueue(support_retry = false)
        val first = msg("1", cmid = "a")
        queue.addSendMessageItem(first)
        assertTrue(queue.sendMessageMap.isEmpty())
        queue.updateSupportRetry(true)
        listOf(first, msg("2", cmid = "a"), msg("3")).forEach(queue::addSendMessageItem)
        assertEquals(listOf(first), queue.retryPostMessage())
        assertEquals(emptyList<MessageItem>(), queue.retryPostMessage())
        queue.removeRetryingItem(first)
        assertEquals(listOf(first), queue.retryPostMessage())
        queue.clearSendMessageMap()
        assertTrue(queue.sendMessageMap.isEmpty() && queue.retryingMap.isEmpty())
    }

    @Test
    fun previewsPopupTypesUnlessTheLastNoticeBlocksThem() {
        val promo = msg("1", type = "3", message = """{"payload":{"promotional_card":{}}}""")
        val text = msg("2")
        assertTrue(isPopupPreviewMessage(text, null, "0"))
        assertFalse(isPopupPreviewMessage(text, text, "0"))
        assertTrue(isPopupPreviewMessage(text, text, "1"))
        assertFalse(isPopupPreviewMessage(msg("3", type = "8"), null, "1"))
        assertFalse(isPopupPreviewMessage(text, promo, "1"))
        assertTrue(isPopupPreviewMessage(promo, text, "0"))
        assertFalse(isPopupPreviewMessage(msg("4", type = "3", message = """{"type":"card"}"""), null, "1"))
        assertFalse(isPopupPreviewMessage(msg("5", type = "3", message = "{"), null, "1"))
        assertTrue(isPopupPreviewMessage(msg("6", type = "11", message = """{"type":"guide"}"""), null, "0"))
        assertFalse(isPopupPreviewMessage(msg("7", type = "11", message = """{"type":"other"}"""), null, "0"))
        // A template whose payload is null has no card: it previews as a plain template.
        assertTrue(isPopupPreviewMessage(msg("8", type = "3", message = """{"payload":null}"""), null, "1"))
    }
}
