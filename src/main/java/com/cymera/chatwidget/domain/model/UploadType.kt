package com.cymera.chatwidget.domain.model

/**
 * Upload type of a file.
 * value: upload kind name ("img", "document", "video").
 * msgType: numeric message type code.
 */
enum class UploadType(val value: String, val msgType: String) {
    /**
     * Shares value "img" with Image; only msgType tells them apart.
     */
    SearchSame("img", "45"),
    Image("img", "2"),
    Document("document", "4"),
    Video("video", "6");

    companion object {
        fun fromFileName(fileName: String): UploadType {
            // Case-insensitive text after the last dot; no dot or unknown extension gives
            // Document, never SearchSame.
            val ext = fileName.substringAfterLast('.', "").lowercase()
            return when (ext) {
                "jpg", "jpeg", "png" -> Image
                "mp4", "mov" -> Video
                else -> Document
            }
        }
    }
}
