package com.cymera.chatwidget.data.remote

import com.cymera.chatwidget.domain.model.BrandInfo
import com.cymera.chatwidget.domain.model.SidebarConfig
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class WidgetInfoMapperTest {
    private val pluginInfo = """{"code":0,"data":{
        "window_name":"Help","project_id":"p1","welcome":"Hi","polling_gap":0,"sse_switch":"1",
        "show_plugin":"1","show_line":"1","show_email_config":{"switch":"1"},
        "show_custom_config":"[{\"switch\":\"1\",\"type\":\"1\",\"input_value\":\"x\",\"entry_url\":\"\",\"chat_url\":\"\",\"id\":\"c7\"}]",
        "channel_sort":"[\"line\",\"chat\",\"email\"]",
        "show_side_config":{"type":"2","switch":1,"shrinkMode":"1","text":"Ask"},
        "power_by":{"url":"https://brand.example/","brand":"B"},
        "is_company":"1","is_show_ip":1.0,"show_reception_info":"0","is_limit":"1",
        "turn_to_manual_button":{"type":"0"},"withdraw_notice":{"type":"1"},"show_customer_service_name":{"type":"1"},
        "show_effect":"{\"type\":\"2\"}","sdk_message_notice":"{\"browser_tab_tips\":1,\"sound_notice\":\"0\"}"}}"""

    @Test
    fun pluginInfoKeysLandInWidgetInfoFields() {
        val result = pluginInfo.parsePluginInfoResult("chat")
        val info = result.widgetInfo
        assertTrue(result.isValidRemoteResponse)
        assertEquals(listOf("Help", "p1", "Hi", "1"), listOf(info.window_name, info.project_id, info.welcome, info.sse_switch))
        assertEquals(10, info.polling_gap)
        assertEquals(listOf("line", "chat", "email", "c7"), info.channel)
        assertEquals(listOf("line", "email"), info.channel_sort)
        assertEquals(SidebarConfig(show = true, visiable = "mobile", text = "Ask", shrinkMode = "sidebar"), info.sidebar)
        assertEquals(BrandInfo("https://brand.example/", "B"), info.brand_info)
        assertTrue(info.is_company && info.is_show_ip && info.isLimit && info.withdrawRecord && info.showSenderName)
        assertFalse(info.showReceptionInfo || info.humanService || info.soundNotice)
        assertTrue(info.flashTitle)
        assertEquals("chat", info.integration_type)
        assertEquals(RealtimeMode.Sse, info.realtimeMode())
    }

    @Test
    fun sandboxOffersOnlyChatAndStringCodeIsNotValid() {
        val result = pluginInfo.replace("\"code\":0", "\"code\":\"0\"").parsePluginInfoResult("sandbox")
        assertEquals(listOf("chat"), result.widgetInfo.channel)
        assertFalse(result.isValidRemoteResponse)
    }

    @Test
    fun realtimeModeFollowsPollingThenSse() {
        fun mode(data: String) = """{"code":0,"data":$data}""".parsePluginInfoResult("chat").widgetInfo.realtimeMode()
        assertEquals(RealtimeMode.Polling, mode("""{"is_polling":"1","sse_switch":"1"}"""))
        assertEquals(RealtimeMode.Socket, mode("""{"show_plugin":"1"}"""))
    }
}
