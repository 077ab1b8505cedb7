package com.cymera.chatwidget.domain.model

/**
 * 粘贴预览状态。
 *
 * @property msgType 消息类型
 * @property previewUri 预览 URI
 * @property fileName 文件名
 */
data class PastePreviewState(
    val msgType: String,
    val previewUri: String,
    val fileName: String,
)
