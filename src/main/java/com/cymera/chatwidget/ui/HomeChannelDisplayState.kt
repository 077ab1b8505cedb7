/*
 * Says which channels the home page shows as the main card or grid, and which cards appear.
 */
package com.cymera.chatwidget.ui

internal data class HomeChannelDisplayState(
    val mainChannel: String?,
    val gridChannels: List<String>,
    val showMainCard: Boolean,
    val showReceptionChatCard: Boolean
)
