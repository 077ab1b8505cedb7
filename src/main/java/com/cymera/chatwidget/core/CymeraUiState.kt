/*
 * Defines one read-only snapshot of the chat widget's state, gathering chat visibility,
 * navigation, messages, user identity, streaming, typing, queue and human-service flags, toasts,
 * popups, pending uploads and paste preview in one value. Because it is a data class, a changed
 * state is made with the generated copy, which replaces only the named fields and keeps the rest.
 */
package com.cymera.chatwidget.core

import com.cymera.chatwidget.api.LoginInfo
import com.cymera.chatwidget.api.CymeraConfig
import com.cymera.chatwidget.domain.model.CustomEntryPopup
import com.cymera.chatwidget.domain.model.MessageItem
import com.cymera.chatwidget.domain.model.PastePreviewState
import com.cymera.chatwidget.domain.model.SendAssetsItem
import com.cymera.chatwidget.domain.model.WidgetInfo

/**
 * Only config lacks a default, so it must always be supplied. The rest start closed, empty or
 * zero: Home view, no messages, null loginInfo, unread count 0, and notificationEnabled true.
 * Data-class equality compares every field, including the values inside the userInfo and demoData
 * maps.
 */
data class CymeraUiState(
    val config: CymeraConfig,
    val widgetInfo: WidgetInfo = WidgetInfo(),
    val isWidgetInfoLoading: Boolean = false,
    val isChatOpen: Boolean = false,
    val isChatClosing: Boolean = false,
    val currentView: ChatView = ChatView.Home,
    val messages: List<MessageItem> = emptyList(),
    val loginInfo: LoginInfo? = null,
    val userInfo: Map<String, Any?> = emptyMap(),
    val chatUserId: String = "",
    val unreadCount: Int = 0,
    val showCollection: Boolean = false,
    val showOffline: Boolean = false,
    val hasRecored: Boolean = false,
    val notificationEnabled: Boolean = true,
    val hiddenUploadTypes: List<String> = emptyList(),
    val closeIconHidden: Boolean = false,
    val demoData: Map<String, Any?> = emptyMap(),
    val lastTrackedUrl: String = "",
    val lastNoticeMessage: MessageItem? = null,
    val channels: List<String> = emptyList(),
    val isStreamSending: Boolean = false,
    val isStopStream: Boolean = false,
    val currentStreamInfo: StreamCurrentInfo = StreamCurrentInfo(),
    val showRobotTyping: Boolean = false,
    val showServiceTyping: Boolean = false,
    val showHumanServiceEntry: Boolean = false,
    val isHumanServiceRequested: Boolean = false,
    val queueStatus: String = "",
    val queueCount: Int = 0,
    val assignUserInfo: AssignUserInfo = AssignUserInfo(),
    val toasts: List<ToastItem> = emptyList(),
    val customEntryPopup: CustomEntryPopup? = null,
    val sendAssetsList: List<SendAssetsItem> = emptyList(),
    val pastePreview: PastePreviewState? = null,
    val bulletinBoardDismissed: Boolean = false,
    val linePageVisible: Boolean = false
)
