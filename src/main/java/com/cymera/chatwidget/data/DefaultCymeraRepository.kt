package com.cymera.chatwidget.data

import com.cymera.chatwidget.domain.model.CollectionConfig
import com.cymera.chatwidget.domain.model.DEFAULT_COLLECTION_FIELD_OPTIONS
import java.net.URL
import java.util.Calendar
import kotlinx.coroutines.sync.Mutex

private val sdkLoadLogMutex = Mutex()
private val sdkLoadLogInFlightKeys = mutableSetOf<String>()
private const val CREATE_USER_LAST_TIME_KEY = "create_user_last_time"
private const val CREATE_USER_MIN_INTERVAL_MILLIS = 3_000L
private const val SDK_VERSION_KEY = "ss_p_v"
private const val UPLOAD_MODULE_CHAT = "chat"
private const val UPLOAD_PLATFORM = "pc0"
private const val LOCAL_COMMON_KEY = "cymera_p"
private const val LOCAL_USER_INFO_KEY = "u_i"
private const val REPORT_DATE_KEY = "report_date"

private val V1_BUCKET_DOMAIN_URLS = setOf(
    "assets.chatvendor.example",
    "assets-cdn.chatvendor.example",
    "media-one-region.storage.example",
    "media-one-accelerate.storage.example",
    "static-cdn.chatvendor.example",
    "assets-cdn.chatvendor-cn.example",
    "assets.chatvendor-cn.example",
)

private val V2_BUCKET_DOMAIN_URLS = setOf(
    "static.chatvendor.example",
    "media-two-region.storage.example",
    "media-two-accelerate.storage.example",
    "static.chatvendor-cn.example",
)

private fun CollectionConfig.recordRequiredKeys(): List<String> {
    // An empty option list falls back to the defaults, so required keys are then read from those.
    val options = field_options.ifEmpty { DEFAULT_COLLECTION_FIELD_OPTIONS }
    // Only options whose required text parses to 1.0 count: "1" and "1.0" match, non-numeric text
    // never does.
    return options
        .filter { it.required.toDoubleOrNull() == 1.0 }
        .map { it.key }
}

/**
 * Year plus day-of-year in the device time zone with no padding; the 32nd day gives "<year>-32".
 */
private fun localDayKey(timestamp: Long): String {
    val calendar = Calendar.getInstance().apply { timeInMillis = timestamp }
    return "${calendar.get(Calendar.YEAR)}-${calendar.get(Calendar.DAY_OF_YEAR)}"
}

/**
 * The host swap runs before the scheme upgrade, and both replace every occurrence in the string.
 */
private fun String.toUploadSwapUrl(): String =
    replace("media-one-accelerate.storage.example", "assets.chatvendor.example")
        .replace("http://", "https://")

private fun String.toSwapUrlData(): SwapUrlData {
    // URL throws MalformedURLException for text that is not an absolute URL.
    val url = URL(this)
    return SwapUrlData(domain = url.host, path = url.path)
}

/**
 * Hosts in neither set get an empty bucket name.
 */
private fun bucketName(domain: String) = when (domain) {
    in V1_BUCKET_DOMAIN_URLS -> "v1"
    in V2_BUCKET_DOMAIN_URLS -> "v2"
    else -> ""
}
