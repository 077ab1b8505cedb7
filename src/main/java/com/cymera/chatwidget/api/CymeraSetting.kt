package com.cymera.chatwidget.api

/**
 * Widget settings with every field non-null; mode holds a ChatMode value and r_o_url the Base64
 * of the app URL.
 */
data class CymeraSetting(
    val mode: String = ChatMode.Chat.value,
    val hideIcon: Boolean = false,
    val initMobileScreen: String = "",
    val flowId: String = "",
    val flowRef: String = "",
    val overTime: String = "",
    val r_o_url: String = "",
    val showNotification: Boolean = true,
    val positionHorizontal: PositionHorizontal = PositionHorizontal(),
    val isCustomized: Boolean = false,
    val widgetHost: String = ""
)
