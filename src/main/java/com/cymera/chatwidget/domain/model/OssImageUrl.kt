/*
 * Rewrites image URLs: known storage hosts are swapped for CDN hosts and forced to https, and
 * raster formats get an x-oss-process resize query appended. URLs already containing x-oss, or
 * starting with blob, pass through unchanged.
 */
package com.cymera.chatwidget.domain.model

private val OSS_IMAGE_RESIZE_FORMATS = setOf("png", "jpg", "jpeg", "tiff", "avif")

/**
 * 对接 OSS 的图片做尺寸裁剪和域名替换。
 */
fun resizeOssImgUrl(
    url: String,
    height: Int = 0,
    width: Int = 280,
): String {
    // An early return here keeps a second process parameter from being appended.
    if (url.indexOf("x-oss") > -1 || url.indexOf("blob") == 0) return url

    val extension = imageExtension(url)
    // Formats outside the set, such as gif or a URL with no extension, only get the host swap.
    if (!OSS_IMAGE_RESIZE_FORMATS.contains(extension)) {
        return replaceAcceleratedDomain(url)
    }

    val replaced = replaceAcceleratedDomain(
        url.replace(
            "media-oss-accelerate.vendor.example",
            "static.vendor.example",
        ),
    )
    var resized = ""
    if (height > 0) resized += "x-oss-process=image/resize,h_$height"
    // With height 0 the h_ part is skipped, so the defaults give x-oss-process=image/resize,w_280.
    if (resized.isEmpty()) resized += "x-oss-process=image/resize"
    if (width > 0) resized += ",w_$width"

    // Uses & when the URL already has a query string.
    val separator = if (replaced.contains("?")) "&" else "?"
    return replaced + separator + resized
}

private fun imageExtension(url: String): String {
    if (url.isEmpty()) return ""
    // Takes the first dot suffix followed by ?, # or the end, so a.PNG?x=1 yields png.
    val match = Regex("""\.([a-zA-Z0-9]+)(?=(\?|#|$))""").find(url)
    return match?.groupValues?.get(1)?.lowercase() ?: ""
}

private fun replaceAcceleratedDomain(url: String): String {
    val replaced = when {
        url.indexOf("assets.vendor.example") > -1 ->
            url.replace("assets.vendor.example", "assets-cdn.vendor.example")

        url.indexOf("ads-oss-southeast.vendor.example") > -1 ->
            url.replace(
                "ads-oss-southeast.vendor.example",
                "assets-cdn.vendor.example",
            )

        url.indexOf("ads-oss-accelerate.vendor.example") > -1 ->
            url.replace(
                "ads-oss-accelerate.vendor.example",
                "assets-cdn.vendor.example",
            )

        url.indexOf("media-oss-accelerate.vendor.example") > -1 ->
            url.replace(
                "media-oss-accelerate.vendor.example",
                "static.vendor.example",
            )

        url.indexOf("media-oss-southeast.vendor.example") > -1 ->
            url.replace(
                "media-oss-southeast.vendor.example",
                "static.vendor.example",
            )

        else -> url
    }
    // Runs for every branch, including unmatched hosts, so any http URL is upgraded.
    return replaced.replace("http://", "https://")
}
