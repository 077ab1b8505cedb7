/*
 * Holds one immutable snapshot of the chat widget's display state: message list, unread count,
 * user, channels, panel visibility and upload restrictions, all defaulted except the config.
 */
package com.cymera.chatwidget

/**
 * Only config lacks a default, so it is the one required argument; channels comes from
 * defaultChannelEntries(), evaluated anew for each construction that omits it, and copy() changes
 * selected fields while keeping the rest.
 */
data class CymeraUiState(
    val config: CymeraConfig,
    val isReady: Boolean = false,
    val isChatOpen: Boolean = false,
    val currentView: CymeraView = CymeraView.HOME,
    val messages: List<MessageItem> = emptyList(),
    val unreadCount: Int = 0,
    val lastNotice: MessageItem? = null,
    val user: CymeraUser = CymeraUser(),
    val channels: List<ChannelEntry> = defaultChannelEntries(),
    val isCollectionVisible: Boolean = false,
    val isOfflineVisible: Boolean = false,
    val notificationEnabled: Boolean = true,
    val hiddenUploadTypes: Set<String> = emptySet(),
    val isCloseIconHidden: Boolean = false,
    val currentUrl: String = "",
    val demoPayload: Any? = null,
    val isHumanServiceRequested: Boolean = false,
)
