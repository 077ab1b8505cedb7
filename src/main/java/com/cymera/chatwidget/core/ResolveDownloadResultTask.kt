package com.cymera.chatwidget.core

import com.cymera.chatwidget.data.remote.SwapObjectResultItem

// Asks the server for a refreshed download URL of a file.
internal class ResolveDownloadResultTask(
    private val runtime: CymeraRuntime,
    private val reportId: String,
    private val fileUrl: String
) {
    /**
     * Each call makes a new request; no earlier result is cached or reused here.
     */
    fun run(): SwapObjectResultItem? {
        return runtime.repository.refreshDownloadFileUrl(
            reportId,
            fileUrl
        )
    }
}
