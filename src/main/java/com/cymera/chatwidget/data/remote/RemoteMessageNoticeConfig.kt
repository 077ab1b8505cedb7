package com.cymera.chatwidget.data.remote

/**
 * Remote message notice settings: title flashing and sound notification.
 */
data class RemoteMessageNoticeConfig(
    val flashTitle: Boolean = false,
    val soundNotice: Boolean = false
)
