package com.cymera.chatwidget.domain.model

/**
 * 本地上传任务。
 */
data class LocalUploadTask(
    val msgType: String,
    val tempId: String,
    val clientMessageId: String,
    val placeholder: String
)
