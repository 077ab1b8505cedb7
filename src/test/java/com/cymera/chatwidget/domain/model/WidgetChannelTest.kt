package com.cymera.chatwidget.domain.model

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class WidgetChannelTest {
    private val info = WidgetInfo(
        show_messenger_config = MessengerConfig(redirect_url = "https://www.facebook.com/messages/t/42"),
        show_telegram_config = TelegramConfig(redirect_url = "https://t.me/bot", link_params = "p"),
        show_line_config = LineConfig(type = "2", bot_url = "https://line/bot", redirect_url = "https://line/r"),
        show_whatsapp_config = WhatsappConfig(type = "3", redirect_url = "https://wa.me/1", prolusion = "hi there"),
        show_email_config = EmailConfig(email = "a@b.co"),
        show_custom_config = listOf(
            CustomEntryConfig(type = "3", input_value = "https://x", entry_url = "https://assets.vendor.example/e.png", chat_url = "https://c/x.png", id = "custom_1"),
            CustomEntryConfig(type = "1", input_value = "Hello", id = "custom_2"),
            CustomEntryConfig(type = "2", input_value = "https://assets.vendor.example/p.png", id = "custom_3"),
        ),
        show_helpdesk_config = HelpdeskConfig(switch = "1.0", title = " ", url = " 'https://help`\" "),
    )

    @Test
    fun listsChatFirstThenTheSortOrder() {
        assertEquals(listOf("chat", "whatsapp", "messenger", "email", "line"), WidgetInfo().channelList())
        val sorted = WidgetInfo(channel = listOf("line", "email", "chat", "tiktok"), channel_sort = listOf("line", "chat", "email", "line"))
        assertEquals(listOf("chat", "line", "email", "line"), sorted.channelList())
    }

    @Test
    fun opensChannelLinksAndNamesTheirCallbacks() {
        assertEquals("https://m.me/42", info.channelOpenUri("messenger"))
        assertEquals("https://t.me/bot?start=p", info.channelOpenUri("telegram"))
        assertEquals("https://line/r", info.channelOpenUri("line"))
        assertEquals("https://line/bot", WidgetInfo(show_line_config = LineConfig(bot_url = "https://line/bot")).channelOpenUri("line"))
        assertEquals("https://wa.me/1?text=hi there", info.channelOpenUri("whatsapp"))
        assertEquals("https://wa.me/1&text=hi", WidgetInfo(show_whatsapp_config = WhatsappConfig(redirect_url = "https://wa.me/1", prolusion = "hi")).channelOpenUri("whatsapp"))
        assertEquals("mailto:a@b.co", info.channelOpenUri("email"))
        assertEquals("https://x", info.channelOpenUri("custom_1"))
        assertNull(info.channelOpenUri("custom_2"))
        assertNull(info.channelOpenUri("unknown"))
        assertEquals("", info.channelOpenUri("tiktok"))
        assertEquals(mapOf("linkUrl" to "https://m.me/42"), info.channelCallbackPayload("messenger"))
        assertEquals(mapOf("email" to "a@b.co"), info.channelCallbackPayload("email"))
        assertEquals(mapOf("id" to "custom_2", "content" to "Hello"), info.channelCallbackPayload("custom_2"))
        assertEquals(mapOf("channel" to "unknown"), info.channelCallbackPayload("unknown"))
        assertEquals(
            listOf("onOpenTikTok", "onOpenWeixin", "onOpenCustom", "onOpenWhatsapp", "onOpenVKontakte", "onOpenLineApp"),
            listOf("tiktok", "weixin", "custom_3", "whatsapp", "vkontakte", "lineApp").map(::channelCallbackEventName),
        )
    }

    @Test
    fun showsCustomEntriesAndTheHelpdesk() {
        assertEquals(CustomEntryPopup("custom_2", "text", "Hello"), info.customEntryPopup("custom_2"))
        assertEquals(
            CustomEntryPopup("custom_3", "image", "https://assets-cdn.vendor.example/p.png?x-oss-process=image/resize,h_280,w_280"),
            info.customEntryPopup("custom_3"),
        )
        assertNull(info.customEntryPopup("custom_1"))
        assertNull(WidgetInfo().customEntryPopup("custom_1"))
        assertEquals("https://assets-cdn.vendor.example/e.png?x-oss-process=image/resize,h_100,w_100", info.customEntryEntryIconUrl("custom_1"))
        assertEquals("", info.customEntryEntryIconUrl("custom_2"))
        assertEquals("https://c/x.png", info.customEntryChatIconUrl("custom_1"))
        assertTrue(info.isHelpdeskEnabled())
        assertFalse(WidgetInfo().isHelpdeskEnabled())
        assertEquals("帮助中心", info.helpdeskTitle())
        assertEquals("https://help", info.helpdeskUrl())
    }
}
