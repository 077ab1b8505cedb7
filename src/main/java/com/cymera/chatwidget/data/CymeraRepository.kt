/*
 * Contract for caching login info, loading widget settings, querying a chat user's plugin queue
 * status and building a local text message. DefaultCymeraRepository implements it on top of a
 * local cache and a remote source.
 */
package com.cymera.chatwidget.data

import com.cymera.chatwidget.api.LoginInfo
import com.cymera.chatwidget.data.remote.PluginQueueStatusData
import com.cymera.chatwidget.domain.model.MessageItem
import com.cymera.chatwidget.domain.model.WidgetInfo

interface CymeraRepository {
    fun saveLoginInfo(info: LoginInfo)

    suspend fun loadWidgetInfo(): WidgetInfo

    fun pluginQueueStatus(chatUserId: String): PluginQueueStatusData

    fun createLocalTextMessage(text: String): MessageItem
}
