package com.cymera.chatwidget.domain.model

data class CollectionSubmitState(
    val type: String,
    val title: String,
    val payload: Map<String, Any>,
    val custom_field_title: Map<String, String>,
    val callbackPayload: Map<String, Any>,
    val messagePayload: Map<String, Any>
) {
    /**
     * Checks payload only; the title and other maps are ignored.
     */
    val isEmpty: Boolean = payload.isEmpty()
}
