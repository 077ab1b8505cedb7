/*
 * Derives the chat widget's display and navigation data from a WidgetInfo settings object, whose
 * fields all have defaults so a partial configuration still builds. Extension functions decide
 * which contact channels appear and in what order, then turn a chosen channel name into a callback
 * event name, a callback payload and a native open URL. Custom entries are matched by their id
 * against show_custom_config, and their type selects popup text, popup image or link. Helpdesk
 * helpers normalise the switch, title and URL strings.
 */
package com.cymera.chatwidget.domain.model

/**
 * Flag-like fields mix Booleans with numeric strings such as "0", so compare each one in the form
 * its default shows.
 */
data class WidgetInfo(
    val background_color: String = "#1762F6",
    val avatar_url: String = "",
    val window_name: String = "CymeRa",
    val plugin_name: String = "",
    val language: String = "zh-CN",
    val flashTitle: Boolean = false,
    val soundNotice: Boolean = false,
    val sse_switch: String = "0",
    val support_retry: Boolean = false,
    val is_polling: Boolean = false,
    val polling_gap: Int = 10,
    val icon_popup: Boolean = true,
    val icon_popup_type: String = "0",
    val position: String = "right",
    val welcome: String = "欢迎联系我们",
    val margin_bottom: Int = 30,
    val margin_bottom_pc: Int = 30,
    val location_config_divisive: Boolean = false,
    val channel: List<String> = listOf("chat", "whatsapp", "messenger", "email", "line"),
    val channel_sort: List<String> = emptyList(),
    val show_line_config: LineConfig = LineConfig(),
    val show_line_app_config: LineAppConfig = LineAppConfig(),
    val show_messenger_config: MessengerConfig = MessengerConfig(),
    val show_whatsapp_config: WhatsappConfig = WhatsappConfig(),
    val show_email_config: EmailConfig = EmailConfig(),
    val show_telegram_config: TelegramConfig = TelegramConfig(),
    val show_instagram_config: RedirectChannelConfig = RedirectChannelConfig(),
    val show_tiktok_config: RedirectChannelConfig = RedirectChannelConfig(),
    val show_zalo_config: RedirectChannelConfig = RedirectChannelConfig(),
    val show_vkontakte_config: RedirectChannelConfig = RedirectChannelConfig(),
    val show_work_weixin_config: WeixinConfig = WeixinConfig(),
    val show_custom_config: List<CustomEntryConfig> = listOf(CustomEntryConfig()),
    val bulletin_board: BulletinBoard = BulletinBoard(),
    val collect_information: CollectionConfig = CollectionConfig(),
    val offline_survey: CollectionConfig = CollectionConfig(offline_tip = "当前没有客服在线，麻烦留下您的信息，我们后面会联系您！"),
    val home_page: HomePageConfig = HomePageConfig(),
    val show_helpdesk_config: HelpdeskConfig = HelpdeskConfig(),
    val sidebar: SidebarConfig = SidebarConfig(),
    val brand_info: BrandInfo = BrandInfo(),
    val plugin_remove_logo: Boolean = false,
    val report_switch: Boolean = false,
    val project_id: String = "",
    val ip_address: String = "",
    val is_company: Boolean = false,
    val is_show_ip: Boolean = false,
    val showReceptionInfo: Boolean = false,
    val is_search_product: Boolean = false,
    val isOnline: Boolean = true,
    val isLimit: Boolean = false,
    val is_disable_reply: Boolean = false,
    val humanService: Boolean = true,
    val withdrawRecord: Boolean = true,
    val showSenderName: Boolean = false,
    val queue_switch: String = "0",
    val queue_polling_interval: Int = 0,
    val window_subhead_switch: String = "0",
    val integration_type: String = "column"
)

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

/** 默认信息收集字段 */
val DEFAULT_COLLECTION_FIELD_OPTIONS =
  listOf(
    CollectionFieldOption(id = "email", name = "email", field_type = "0", required = "0", key = "email"),
  )

/**
 * Fallback heading that helpdeskTitle returns when the configured title is blank.
 */
private val DEFAULT_HELPDESK_TITLE = "帮助中心"

/** 按 channel_sort（为空时用默认顺序）排列已启用渠道，chat 始终在最前 */
fun WidgetInfo.channelList(): List<String> {
  val result = mutableListOf<String>()
  // chat is added before the loop, so it always comes first whenever it is enabled.
  if (channel.contains("chat")) result += "chat"
  // An empty channel_sort falls back to CHANNEL_ICON_SORT. For example, channel
  // ["email","chat","line"] with no sort gives ["chat","email","line"], because email precedes
  // line in the default list.
  for (name in channel_sort.ifEmpty { CHANNEL_ICON_SORT }) {
    // Skipping chat here stops a sort list that contains it from adding it a second time.
    if (name == "chat") continue
    if (channel.contains(name)) result += name
  }
  return result
}

/** 自定义入口弹窗：类型 1 为文本，2 为图片 */
fun WidgetInfo.customEntryPopup(channel: String): CustomEntryPopup? {
  // Only the first entry with a matching id is used, and an unknown channel yields no popup.
  val custom = show_custom_config.find { it.id == channel } ?: return null
  // An entry with no input_value shows nothing, whatever its type.
  if (custom.input_value.isEmpty()) return null
  // Only types "1" and "2" produce a popup. Image URLs are resized at the default height of 280,
  // and any other type returns null.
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
  // Returns an empty string rather than null when no entry or icon exists, and otherwise requests
  // a 100×100 version of the icon.
  val custom = show_custom_config.find { it.id == channel } ?: return ""
  if (custom.entry_url.isEmpty()) return ""
  return resizeOssImgUrl(custom.entry_url, width = 100, height = 100)
}

/** 聊天内自定义图标 */
fun WidgetInfo.customEntryChatIconUrl(channel: String): String {
  // chat_url is returned unprocessed and may itself be empty.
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
        // A custom entry sends its id and content. A name matching no entry falls through to a map
        // carrying only the channel name.
        mapOf("id" to it.id, "content" to it.input_value)
      } ?: mapOf("channel" to channel)
  }

/**
 * Custom ids share one event. The other cases override the capitalised default, for example
 * "tiktok" becomes "onOpenTikTok" rather than "onOpenTiktok", while "lineApp" simply becomes
 * "onOpenLineApp".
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
        ?.input_value
  }

/**
 * Type "1" links to the bot URL, and every other type links to redirect_url.
 */
private fun WidgetInfo.lineLinkUrl(): String =
  if (show_line_config.type == "1") {
    show_line_config.bot_url
  } else {
    show_line_config.redirect_url
  }

private fun WidgetInfo.whatsappLinkUrl(): String {
  val prolusion = show_whatsapp_config.prolusion
  // Without an opening message, redirect_url is used unchanged.
  if (prolusion.isEmpty()) return show_whatsapp_config.redirect_url
  // Type "3" starts a new query with "?", and other types append with "&", which assumes
  // redirect_url already has a query string.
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
private fun String.resizeOssImageUrl(height: Int = 280): String =
  resizeOssImgUrl(this, height = height)

/**
 * The switch is parsed as a number, so "1" and "1.0" enable the helpdesk, while an empty or
 * non-numeric value disables it.
 */
fun WidgetInfo.isHelpdeskEnabled(): Boolean =
  show_helpdesk_config.switch.toDoubleOrNull() == 1.0

fun WidgetInfo.helpdeskTitle(): String {
  // A whitespace-only title counts as missing.
  val raw = show_helpdesk_config.title.trim()
  return if (raw.isNotEmpty()) raw else DEFAULT_HELPDESK_TITLE
}

/**
 * The URL is trimmed and then every backtick, single quote and double quote is removed, while
 * inner spaces are kept.
 */
fun WidgetInfo.helpdeskUrl(): String =
  show_helpdesk_config.url.trim()
    .replace("`", "")
    .replace("'", "")
    .replace("\"", "")
