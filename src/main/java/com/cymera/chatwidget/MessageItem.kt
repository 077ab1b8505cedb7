/*
 * Holds one chat message as an immutable data class. Its send direction, integer type code and
 * delivery status come from MessageSendType, MsgType and MessageStatus.
 */
package com.cymera.chatwidget

/**
 * Every field has a default. An item built without createdTime takes System.currentTimeMillis() at
 * construction, and data-class equality compares that timestamp along with the other fields.
 */
data class MessageItem(
    val id: String = "",
    val sendType: MessageSendType = MessageSendType.VISITOR,
    val msgType: Int = MsgType.TEXT,
    val message: String = "",
    val mid: String = "",
    val createdTime: Long = System.currentTimeMillis(),
    val tempId: String = "",
    val status: MessageStatus = MessageStatus.SENT,
    val senderAvatar: String = "",
    val chatUserId: String = "",
    val collectionType: Int? = null,
    val likeResult: Int? = null,
    val isWithdraw: Boolean = false,
    val isRead: Boolean = false,
    val autoType: Int? = null,
    val senderName: String = "",
    val cMId: String = "",
    val isStream: Boolean = false,
    val isStop: Boolean = false,
    val sequenceId: String = ""
)
