package com.cymera.chatwidget.domain.model

/**
 * Every property has a default, so WidgetInfo() alone yields a complete widget configuration.
 * Several switches, such as sse_switch, queue_switch and window_subhead_switch, are strings
 * defaulting to "0" rather than Booleans, so checks on them must compare strings.
 * show_custom_config defaults to one default entry, not an empty list. offline_survey differs from
 * collect_information only in its offline_tip. As a data class, equality compares every field, and
 * lists are compared by content.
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
