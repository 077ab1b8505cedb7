/*
 * Classifies chat messages by msg_type and by the prefixes of id and mid, and derives copies of
 * them for retry, failure, server echo and ordering. Local messages carry temp_ or retry_
 * prefixes. recoverFailedLocalMessages marks stuck ones with a fail_ mid, and retrySendMessageItem
 * gives a retryable one a retry_ mid. mergeVisitorEchoMessage swaps in the server's fields when an
 * echo with the same c_m_id arrives.
 */
package com.cymera.chatwidget.domain.model

import com.cymera.chatwidget.data.serialization.CymeraJson
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

private const val TEMP_PREFIX = "temp_"
private const val FAIL_PREFIX = "fail_"
private const val RETRY_PREFIX = "retry_"

/**
 * Types that are resent as they are; both retry checks count them as retryable without looking at
 * the content.
 */
private val retrySendMessageTypes = setOf(
    "1",
    "5",
    "11"
)

/**
 * Types whose content is uploaded first. They are retryable once message holds an https address,
 * and count as interrupted uploads while it does not.
 */
private val retryUploadMessageTypes = setOf(
    "2",
    "4",
    "6",
    "45"
)

/**
 * 判断是否为最终发送失败的消息。
 */
fun checkFailItem(item: MessageItem): Boolean {
    // Falls back to mid when id is empty; when both are empty the item is not treated as local.
    val id = item.id.ifEmpty { item.mid }
    if (id.isEmpty()) return false
    if (!id.startsWith(TEMP_PREFIX) && !id.startsWith(RETRY_PREFIX)) return false
    return when {
        retrySendMessageTypes.contains(item.msg_type) -> true
        // Example: a local type "2" item whose message is an https address is a failed send, while
        // one with a local path is an interrupted upload; one item is never both.
        retryUploadMessageTypes.contains(item.msg_type) -> item.message.startsWith("https://")
        else -> false
    }
}

/**
 * 判断是否为上传中断的媒体消息（内容尚未是远程地址）。
 */
fun checkInterruptedUploadItem(item: MessageItem): Boolean {
    if (!retryUploadMessageTypes.contains(item.msg_type)) return false
    val id = item.id.ifEmpty { item.mid }
    if (!id.startsWith(TEMP_PREFIX) && !id.startsWith(RETRY_PREFIX)) return false
    return !item.message.startsWith("https://")
}

/**
 * 访客当前是否可重试发送同一条消息。
 */
fun canRetrySendMessage(item: MessageItem): Boolean {
    // Checks only tempId, not the id or mid prefixes, so an item with a fail_ mid stays retryable
    // as long as it keeps its tempId.
    if (item.tempId.isEmpty()) return false
    return when {
        retrySendMessageTypes.contains(item.msg_type) -> true
        retryUploadMessageTypes.contains(item.msg_type) -> item.message.startsWith("https://")
        else -> false
    }
}

/**
 * 判断是否为本地发送中（未失败）的消息。
 *
 * @param item 待判断消息
 * @return 若为发送中的本地消息返回 true，否则 false
 */
fun isSendingLocalMessage(item: MessageItem): Boolean {
    val id = item.id
    val mid = item.mid
    // A fail_ mark on either field outweighs a temp_ or retry_ prefix on the other, so items
    // recovered as failed no longer count as sending.
    if (id.contains(FAIL_PREFIX) || mid.contains(FAIL_PREFIX)) return false
    return id.startsWith(TEMP_PREFIX) ||
        id.startsWith(RETRY_PREFIX) ||
        mid.startsWith(TEMP_PREFIX) ||
        mid.startsWith(RETRY_PREFIX)
}

/**
 * 创建重新发送同一条消息后的新实例。
 *
 * @param item 原消息
 * @param retryCreatedTime 重试生成的 mid 序号
 * @return 新消息；消息不支持再次重试时返回 null
 */
fun retrySendMessageItem(item: MessageItem, retryCreatedTime: Long): MessageItem? {
    return if (canRetrySendMessage(item)) {
        retryLocalMessage(item, retryCreatedTime)
    } else {
        null
    }
}

/**
 * 将当前会话内无法继续补发的发送中消息恢复为发送失败状态。
 *
 * @param items 消息列表
 * @param failCreatedTime fail mid 序号
 * @return 处理后的列表
 */
fun recoverFailedLocalMessages(
    items: List<MessageItem>,
    failCreatedTime: Long
): List<MessageItem> {
    return items.map { item ->
        if (checkFailItem(item) || checkInterruptedUploadItem(item)) {
            // Only mid changes, and every item changed in one call gets the same value. For
            // example, failCreatedTime 42 gives each of them the mid fail_42, while id keeps its
            // temp_ or retry_ prefix.
            item.copy(mid = createFailMessageId(failCreatedTime))
        } else {
            item
        }
    }
}

/**
 * 重新发送同一条消息后得到新的消息实例。
 *
 * @param item 原消息实例
 * @param retryCreatedTime 重试生成的 mid 序号
 * @return 修改后的消息
 */
fun retryLocalMessage(item: MessageItem, retryCreatedTime: Long): MessageItem {
    return item.copy(mid = createRetryMessageId(retryCreatedTime))
}

/**
 * 将服务端发送回显并入本地消息列表。
 *
 * @param messages 本地消息列表
 * @param echo 服务端回显消息
 * @return 若命中更新返回新消息，否则 null
 */
fun mergeVisitorEchoMessage(messages: List<MessageItem>, echo: MessageItem): MessageItem? {
    // Only echoes with send_type "1" and a non-empty c_m_id are merged; c_m_id is what links the
    // local copy to the server copy.
    if (echo.send_type != "1" || echo.c_m_id.isEmpty()) return null
    // Skips entries that already carry the echo's id, so a repeated echo yields null. Only the
    // first match is copied, and the caller must write the result back into its list.
    val index = messages.indexOfFirst { it.c_m_id == echo.c_m_id && it.id != echo.id }
    if (index < 0) return null
    return messages[index].copy(
        id = echo.id,
        msg_type = echo.msg_type,
        message = echo.message,
        mid = echo.mid,
        created_time = echo.created_time,
        chat_user_id = echo.chat_user_id,
        c_m_id = echo.c_m_id,
        like_result = echo.like_result
    )
}

/**
 * 是否为发送失败的消息。
 */
fun isFailedMessage(item: MessageItem): Boolean {
    return item.mid.contains(FAIL_PREFIX) || item.id.contains(FAIL_PREFIX)
}

/**
 * 是否为需要上传的媒体消息。
 */
fun isUploadMediaMessage(item: MessageItem): Boolean {
    return setOf(MessageType.Image.value, MessageType.File.value, MessageType.Video.value)
        .contains(item.msg_type)
}

/**
 * 该消息是否可展示（过滤非展示系统消息）。
 */
fun isDisplayableMessage(item: MessageItem): Boolean {
    // Non-system messages are always shown; system messages are shown only when their JSON type is
    // join_session.
    if (item.msg_type != MessageType.System.value) return true
    return isJoinSessionSystemMessage(item)
}

/**
 * 稳定排序：先按时间，再按数字 id；任一 id 非数字时视为相等。
 */
fun sortMessageList(list: List<MessageItem>): List<MessageItem> {
    return list.sortedWith(Comparator { a, b ->
        val byTime = a.created_time.compareTo(b.created_time)
        if (byTime != 0) return@Comparator byTime
        val aId = a.id.toLongOrNull()
        val bId = b.id.toLongOrNull()
        // Non-numeric ids, such as temp_ ones, tie. Because sortedWith is stable, those messages
        // keep their input order within an equal created_time.
        if (aId != null && bId != null) aId.compareTo(bId) else 0
    })
}

private fun isJoinSessionSystemMessage(item: MessageItem): Boolean {
    val root = try {
        CymeraJson.instance.parseToJsonElement(item.message).jsonObject
    } catch (e: Exception) {
        return false
    }
    return root["type"]?.jsonPrimitive?.content == "join_session"
}

private fun createFailMessageId(createdTime: Long): String {
    return "$FAIL_PREFIX$createdTime"
}

private fun createRetryMessageId(createdTime: Long): String {
    return "$RETRY_PREFIX$createdTime"
}
