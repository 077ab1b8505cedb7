/*
 * Tracks sent messages by c_m_id so they can be posted again. sendMessageMap holds messages
 * awaiting confirmation, and retryingMap holds those already handed out for another post. Adding
 * does nothing while support_retry is false, but removing and clearing always work. The first
 * message stored under a c_m_id is kept, and later ones with the same c_m_id are ignored.
 */
package com.cymera.chatwidget.domain.model

/**
 * 发送消息追踪表。
 */
class MessageSendQueue(
    private var support_retry: Boolean
) {
    private val mutableSendMessageMap = mutableMapOf<String, MessageItem>()
    private val mutableRetryingMap = mutableMapOf<String, MessageItem>()

    val sendMessageMap: Map<String, MessageItem>
        get() = mutableSendMessageMap

    val retryingMap: Map<String, MessageItem>
        get() = mutableRetryingMap

    fun addSendMessageItem(message: MessageItem) {
        if (!support_retry) return
        if (message.c_m_id.isNotEmpty() && !mutableSendMessageMap.containsKey(message.c_m_id)) {
            mutableSendMessageMap[message.c_m_id] = message
        }
    }

    fun addRetryingItem(message: MessageItem) {
        if (!support_retry) return
        if (message.c_m_id.isNotEmpty() && !mutableRetryingMap.containsKey(message.c_m_id)) {
            mutableRetryingMap[message.c_m_id] = message
        }
    }

    fun removeSendMessageItem(message: MessageItem) {
        if (message.c_m_id.isNotEmpty()) {
            mutableSendMessageMap.remove(message.c_m_id)
        }
    }

    fun removeRetryingItem(message: MessageItem) {
        if (message.c_m_id.isNotEmpty()) {
            mutableRetryingMap.remove(message.c_m_id)
        }
    }

    fun retryPostMessage(): List<MessageItem> {
        val result = mutableListOf<MessageItem>()
        // Returns each tracked message not yet in retryingMap and records it there, so a second
        // call returns only messages added since. removeRetryingItem or clearSendMessageMap must
        // run before the same message can be retried again.
        sendMessageMap.forEach { (key, value) ->
            if (!mutableRetryingMap.containsKey(key)) {
                result += value
                mutableRetryingMap[key] = value
            }
        }
        return result
    }

    fun clearSendMessageMap() {
        mutableSendMessageMap.clear()
        mutableRetryingMap.clear()
    }

    fun updateSupportRetry(support_retry: Boolean) {
        // Turning retry off stops new additions but keeps the entries already tracked.
        this.support_retry = support_retry
    }
}
