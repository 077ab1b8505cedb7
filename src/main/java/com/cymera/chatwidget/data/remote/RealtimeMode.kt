package com.cymera.chatwidget.data.remote

import com.cymera.chatwidget.domain.model.WidgetInfo

/**
 * The transport WidgetInfo selects for realtime messages.
 */
internal enum class RealtimeMode {
    Socket,
    Sse,
    Polling
}

/**
 * is_polling wins over sse_switch "1"; otherwise the socket is used.
 */
internal fun WidgetInfo.realtimeMode(): RealtimeMode = when {
    is_polling -> RealtimeMode.Polling
    sse_switch == "1" -> RealtimeMode.Sse
    else -> RealtimeMode.Socket
}
