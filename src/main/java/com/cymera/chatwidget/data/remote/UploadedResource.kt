/*
 * Pairs the URL used for sending with the URL used for display.
 */
package com.cymera.chatwidget.data.remote

data class UploadedResource(
    val sendUrl: String,
    val displayUrl: String,
)
