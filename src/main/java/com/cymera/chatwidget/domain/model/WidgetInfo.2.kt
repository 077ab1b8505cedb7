package com.cymera.chatwidget.domain.model

/** 默认渠道顺序（channel_sort 为空时使用） */
val CHANNEL_ICON_SORT =
  listOf(
    "custom_3",
    "custom_2",
    "custom_1",
    "zalo",
    "tiktok",
    "vkontakte",
    "weixin",
    "instagram",
    "telegram",
    "whatsapp",
    "messenger",
    "email",
    "lineApp",
    "line",
  )

private val RESIZE_OSS_IMAGE_FORMATS = setOf("png", "jpg", "jpeg", "tiff", "avif")

/** 默认信息收集字段 */
val DEFAULT_COLLECTION_FIELD_OPTIONS =
  listOf(
    CollectionFieldOption(
      id = "email",
      inputType = "email",
      notNull = "0",
      open = "1",
      placeholder = "email",
    ),
  )

private val DEFAULT_HELPDESK_TITLE = "帮助中心"

/** 按 channel_sort（为空时用默认顺序）排列已启用渠道，chat 始终在最前 */
fun WidgetInfo.channelList(): List<String> {
  // Chat always comes first, whatever its place in channel_sort. Names missing from the sort list
  // are left out, and duplicates in the sort list repeat. For example, channel [whatsapp, chat]
  // with an empty sort gives [chat, whatsapp].
  val result = mutableListOf<String>()
  if (channel.contains("chat")) result += "chat"
  for (name in channel_sort.ifEmpty { CHANNEL_ICON_SORT }) {
    if (name == "chat") continue
    if (channel.contains(name)) result += name
  }
  return result
}

/** 自定义入口弹窗：类型 1 为文本，2 为图片 */
fun WidgetInfo.customEntryPopup(channel: String): CustomEntryPopup? {
  val custom = show_custom_config.find { it.id == channel } ?: return null
  // An empty input_value means no popup, even for a known type.
  if (custom.input_value.isEmpty()) return null
  return when (custom.type) {
    "1" -> CustomEntryPopup(custom.id, "text", custom.input_value)
    "2" ->
      CustomEntryPopup(
        custom.id,
        "image",
        custom.input_value.resizeOssImageUrl(),
      )
    else -> null
  }
}

/** 自定义入口独立图标 */
fun WidgetInfo.customEntryEntryIconUrl(channel: String): String {
  val custom = show_custom_config.find { it.id == channel } ?: return ""
  if (custom.entry_url.isEmpty()) return ""
  return resizeOssImgUrl(custom.entry_url, width = 100, height = 100)
}

/** 聊天内自定义图标 */
fun WidgetInfo.customEntryChatIconUrl(channel: String): String {
  val custom = show_custom_config.find { it.id == channel } ?: return ""
  return custom.chat_url
}

/** 渠道点击回调的 payload */
fun WidgetInfo.channelCallbackPayload(channel: String): Map<String, Any?> =
  when (channel) {
    "messenger" -> mapOf("linkUrl" to show_messenger_config.redirect_url.toAndroidMessengerUrl())
    "telegram" -> mapOf("linkUrl" to show_telegram_config.redirect_url.withTelegramStart(show_telegram_config.link_params))
    "tiktok" -> mapOf("linkUrl" to show_tiktok_config.redirect_url)
    "weixin" -> mapOf("linkUrl" to show_work_weixin_config.kf_url)
    "line" -> mapOf("linkUrl" to lineLinkUrl())
    "zalo" -> mapOf("linkUrl" to show_zalo_config.redirect_url)
    "instagram" -> mapOf("linkUrl" to show_instagram_config.redirect_url)
    "email" -> mapOf("email" to show_email_config.email)
    "lineApp" -> mapOf("linkUrl" to show_line_app_config.redirect_url)
    "whatsapp" -> mapOf("linkUrl" to whatsappLinkUrl())
    "vkontakte" -> mapOf("linkUrl" to show_vkontakte_config.redirect_url)
    else ->
      show_custom_config.find { it.id == channel }?.let {
        mapOf("id" to it.id, "content" to it.input_value)
      } ?: mapOf("channel" to channel)
  }

/**
 * The three custom slots share one event. Other names get a capitalised first letter, so "lineApp"
 * gives "onOpenLineApp".
 */
fun channelCallbackEventName(channel: String): String =
  when (channel) {
    "tiktok" -> "onOpenTikTok"
    "weixin" -> "onOpenWeixin"
    "custom_1", "custom_2", "custom_3" -> "onOpenCustom"
    "whatsapp" -> "onOpenWhatsapp"
    "vkontakte" -> "onOpenVKontakte"
    else -> "onOpen${channel.replaceFirstChar { it.uppercase() }}"
  }

/** 原生跳转 URL，缺失时返回 null */
fun WidgetInfo.channelOpenUri(channel: String): String? =
  when (channel) {
    "messenger" -> show_messenger_config.redirect_url.toAndroidMessengerUrl()
    "telegram" -> show_telegram_config.redirect_url.withTelegramStart(show_telegram_config.link_params)
    "tiktok" -> show_tiktok_config.redirect_url
    "weixin" -> show_work_weixin_config.kf_url
    "line" -> lineLinkUrl()
    "zalo" -> show_zalo_config.redirect_url
    "instagram" -> show_instagram_config.redirect_url
    "email" -> "mailto:${show_email_config.email}"
    "lineApp" -> show_line_app_config.redirect_url
    "whatsapp" -> whatsappLinkUrl()
    "vkontakte" -> show_vkontakte_config.redirect_url
    else ->
      show_custom_config
        .find { it.id == channel && it.type == "3" }
        ?.let { custom -> custom.input_value }
  }

private fun WidgetInfo.lineLinkUrl(): String =
  if (show_line_config.type == "1") {
    show_line_config.bot_url
  } else {
    show_line_config.redirect_url
  }

private fun WidgetInfo.whatsappLinkUrl(): String {
  val prolusion = show_whatsapp_config.prolusion
  if (prolusion.isEmpty()) return show_whatsapp_config.redirect_url
  return if (show_whatsapp_config.type == "3") {
    "${show_whatsapp_config.redirect_url}?text=$prolusion"
  } else {
    "${show_whatsapp_config.redirect_url}&text=$prolusion"
  }
}

private fun String.toAndroidMessengerUrl(): String =
  replace("www.facebook.com/messages/t/", "m.me/")

private fun String.withTelegramStart(linkParams: String): String =
  if (linkParams.isEmpty()) this else "$this?start=$linkParams"

/** 默认尺寸 280 */
private fun String.resizeOssImageUrl(width: Int = 280): String =
  resizeOssImgUrl(this, height = width)

/** 提取查询参数或锚点前的扩展名（小写） */
private fun String.imageExtension(): String {
  // Takes the first dot-suffix that sits before "?", "#" or the end. For example, "a/IMG.JPG#top"
  // gives "jpg", and no match gives "".
  val regex = Regex("""\.([a-zA-Z0-9]+)(?=(\?|#|$))""")
  return regex.find(this)?.groupValues?.get(1)?.lowercase() ?: ""
}

/** 替换为加速域名，并把 http:// 改为 https:// */
private fun String.replaceAcceleratedDomain(): String {
  var result = this
  // Only the first matching host is rewritten, though every occurrence of it is replaced.
  result =
    when {
      contains("assets.widget-vendor.example") ->
        replace("assets.widget-vendor.example", "assets-cdn.widget-vendor.example")
      contains("media-bucket.oss-ap-southeast-1.example") ->
        replace(
          "media-bucket.oss-ap-southeast-1.example",
          "assets-cdn.widget-vendor.example",
        )
      contains("media-bucket.oss-accelerate.example") ->
        replace(
          "media-bucket.oss-accelerate.example",
          "assets-cdn.widget-vendor.example",
        )
      contains("static-bucket.oss-accelerate.example") ->
        replace(
          "static-bucket.oss-accelerate.example",
          "static.widget-vendor.example",
        )
      contains("static-bucket.oss-ap-southeast-1.example") ->
        replace(
          "static-bucket.oss-ap-southeast-1.example",
          "static.widget-vendor.example",
        )
      else -> this
    }
  return result.replaceFirst("http://", "https://")
}

/**
 * Parsed as a number, so both "1" and "1.0" enable it; any non-numeric value disables it.
 */
fun WidgetInfo.isHelpdeskEnabled(): Boolean =
  show_helpdesk_config.switch.toDoubleOrNull() == 1.0

fun WidgetInfo.helpdeskTitle(): String {
  val raw = show_helpdesk_config.title.trim()
  return if (raw.isNotEmpty()) raw else DEFAULT_HELPDESK_TITLE
}

/**
 * Quote characters are removed anywhere in the string, not only at the ends.
 */
fun WidgetInfo.helpdeskUrl(): String =
  show_helpdesk_config.url.trim()
    .replace("`", "")
    .replace("'", "")
    .replace("\"", "")
