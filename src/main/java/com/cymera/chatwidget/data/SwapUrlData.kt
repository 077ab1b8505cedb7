package com.cymera.chatwidget.data

/**
 * Host and path pair taken from a parsed upload URL.
 */
internal data class SwapUrlData(val domain: String, val path: String)
