package com.cymera.chatwidget.data.remote

/**
 * status stays a raw string, and the two counts are plain integers.
 */
data class PluginQueueStatusData(
    val status: String,
    val show_queue: Int,
    val queue_count: Int,
)
