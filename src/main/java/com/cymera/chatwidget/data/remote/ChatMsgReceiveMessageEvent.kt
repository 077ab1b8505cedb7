package com.cymera.chatwidget.data.remote

/**
 * This is the same prefix as the tag given to invite-evaluation messages.
 */
private const val TEMP_PREFIX = "temp_"
