package com.cymera.chatwidget.data.remote

import com.cymera.chatwidget.domain.model.WidgetInfo

/**
 * Pairs the parsed widget info with whether the remote response was valid.
 */
internal data class PluginInfoResult(
    val widgetInfo: WidgetInfo,
    val isValidRemoteResponse: Boolean,
)
