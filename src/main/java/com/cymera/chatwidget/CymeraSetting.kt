package com.cymera.chatwidget

/**
 * Widget settings that control how the chat window opens and positions.
 */
data class CymeraSetting(
    val mode: String? = null,
    val hideIcon: Boolean = false,
    val initMobileScreen: String? = null,
    val flowId: String? = null,
    val flowRef: String? = null,
    val overTime: Long? = null,
    val r_o_url: String? = null,
    val showNotification: Boolean = true,
    val positionHorizontal: CymeraPositionHorizontal = CymeraPositionHorizontal(),
    val isCustomized: Boolean = false,
    val widgetHost: String = "",
)
