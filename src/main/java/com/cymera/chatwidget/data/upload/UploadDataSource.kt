/*
 * Resolves an upload's UploadType from its file name via UploadType.fromFileName.
 */
package com.cymera.chatwidget.data.upload

import com.cymera.chatwidget.domain.model.UploadType

class UploadDataSource {
    fun resolveUploadType(fileName: String): UploadType = UploadType.fromFileName(fileName)
}
