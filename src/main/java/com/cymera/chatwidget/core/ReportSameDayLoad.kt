package com.cymera.chatwidget.core

import android.util.Log

/**
 * Reports the same-day SDK load, logging instead of propagating failures.
 */
internal suspend fun CymeraRuntime.reportSameDayLoadSafely() {
    try {
        // Failures are only logged, so the caller carries on without the report.
        repository.reportSdkSameDayLoad()
    } catch (error: Exception) {
        Log.e(TAG, "Report SDK same-day load failed.", error)
    }
}
