/*
 * Info collection settings, off and optional by default, with default guidance text and fields
 * from DEFAULT_COLLECTION_FIELD_OPTIONS.
 */
package com.cymera.chatwidget.domain.model

data class CollectionConfig(
    val collect_switch: Boolean = false,
    val collect_required: Boolean = false,
    val collect_btn_switch: Boolean = false,
    val guidance: String = "开始聊天之前，请先留下您的信息",
    val status_text: String = "",
    val offline_tip: String = "",
    val field_options: List<CollectionFieldOption> = DEFAULT_COLLECTION_FIELD_OPTIONS,
)
