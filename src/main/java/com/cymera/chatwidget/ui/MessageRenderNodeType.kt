package com.cymera.chatwidget.ui

/**
 * 消息列表的渲染节点类型。
 */
enum class MessageRenderNodeType {
    /** 时间节点。 */
    Time,

    /** 消息节点。 */
    Message
}
