/*
 * Turns a custom entry popup into overlay state: type "image" gives a resized image URL and empty
 * text, and any other type carries the content as text with an empty URL.
 */
package com.cymera.chatwidget.ui

import com.cymera.chatwidget.domain.model.CustomEntryPopup
import com.cymera.chatwidget.domain.model.resizeOssImgUrl

internal data class CustomEntryOverlayState(
    val isImage: Boolean,
    val imageUrl: String,
    val text: String
)

internal fun customEntryOverlayState(popup: CustomEntryPopup): CustomEntryOverlayState {
    return if (popup.type == "image") {
        CustomEntryOverlayState(isImage = true, imageUrl = resizeOssImgUrl(popup.content), text = "")
    } else {
        CustomEntryOverlayState(isImage = false, imageUrl = "", text = popup.content)
    }
}
