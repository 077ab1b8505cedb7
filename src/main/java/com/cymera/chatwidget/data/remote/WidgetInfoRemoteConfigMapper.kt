/*
 * Turns the widget's remote plugin-info JSON object into a WidgetInfo domain model, one field at a
 * time. widgetInfoFromRemotePluginInfo is the entry point: it reads top-level primitives through
 * the private JsonObject helpers at the bottom and hands each nested section to a dedicated
 * mapper. Some sections arrive as nested objects and others as JSON text inside a string. The text
 * ones (custom entries, channel sort, sidebar, show effect, message notice) are re-parsed with
 * CymeraJson. Missing or mistyped values mostly fall back to the defaults of a freshly built
 * model. Malformed JSON text, or a custom entry or sidebar object without a required key, throws
 * out of the whole mapping.
 */
package com.cymera.chatwidget.data.remote

import com.cymera.chatwidget.data.serialization.CymeraJson
import com.cymera.chatwidget.domain.model.BrandInfo
import com.cymera.chatwidget.domain.model.BulletinBoard
import com.cymera.chatwidget.domain.model.CollectionConfig
import com.cymera.chatwidget.domain.model.CollectionFieldOption
import com.cymera.chatwidget.domain.model.CollectionSelectOption
import com.cymera.chatwidget.domain.model.CustomEntryConfig
import com.cymera.chatwidget.domain.model.EmailConfig
import com.cymera.chatwidget.domain.model.HelpdeskConfig
import com.cymera.chatwidget.domain.model.HomePageConfig
import com.cymera.chatwidget.domain.model.LineAppConfig
import com.cymera.chatwidget.domain.model.LineConfig
import com.cymera.chatwidget.domain.model.MessengerConfig
import com.cymera.chatwidget.domain.model.RedirectChannelConfig
import com.cymera.chatwidget.domain.model.SidebarConfig
import com.cymera.chatwidget.domain.model.TelegramConfig
import com.cymera.chatwidget.domain.model.WeixinConfig
import com.cymera.chatwidget.domain.model.WhatsappConfig
import com.cymera.chatwidget.domain.model.WidgetInfo

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Boolean switches go through numberSwitch, so "1", "1.0" or the number 1 give true and anything
 * else, including a missing key, gives false. The context flags only affect the channel list
 * (isSandbox) and the sidebar (isMobile, isDemo, isExclusiveLink).
 */
internal fun widgetInfoFromRemotePluginInfo(
    info: JsonObject,
    isSandbox: Boolean,
    isMobile: Boolean,
    isDemo: Boolean,
    isExclusiveLink: Boolean,
    defaultBrandInfo: BrandInfo = BrandInfo()
): WidgetInfo {
    // A default-constructed model supplies the fallback for every field that reads `?:
    // defaults.x`; fields without that fallback take their own literal or a computed value.
    val defaults = WidgetInfo()
    // Both notice flags come from one embedded JSON string, so it is parsed once here and its two
    // results are reused below.
    val messageNotice = messageNoticeFromRemoteSdkMessageNotice(info.stringValue("sdk_message_notice"))

    // Several rules differ from the usual fallback. icon_popup falls back only when auto_frame is
    // absent; an auto_frame without icon_popup gives false. showReceptionInfo, humanService,
    // withdrawRecord and showSenderName are true unless the value is exactly "0", so a missing key
    // means true. isLimit needs exactly "1". is_show_ip also requires is_company. isOnline is
    // never read from the payload.
    return WidgetInfo(
        background_color = info.stringValue("background_color") ?: defaults.background_color,
        avatar_url = info.stringValue("avatar_url") ?: defaults.avatar_url,
        window_name = info.stringValue("window_name") ?: defaults.window_name,
        plugin_name = info.stringValue("plugin_name") ?: defaults.plugin_name,
        language = info.stringValue("language") ?: defaults.language,
        flashTitle = messageNotice.flashTitle,
        soundNotice = messageNotice.soundNotice,
        sse_switch = info.stringValue("sse_switch") ?: defaults.sse_switch,
        support_retry = info.numberSwitch("support_retry"),
        is_polling = info.numberSwitch("is_polling"),
        // A gap of 0 is treated like a missing value
        polling_gap = info.stringValue("polling_gap")?.toIntOrNull().takeIf { it != 0 } ?: defaults.polling_gap,
        icon_popup = info.jsonObjectOrNull("auto_frame")?.numberSwitch("icon_popup") ?: defaults.icon_popup,
        icon_popup_type = info.jsonObjectOrNull("auto_frame")?.stringValue("icon_popup_type") ?: defaults.icon_popup_type,
        position = info.stringValue("position") ?: defaults.position,
        welcome = info.stringValue("welcome") ?: "",
        margin_bottom = info.stringValue("margin_bottom")?.toIntOrNull() ?: defaults.margin_bottom,
        margin_bottom_pc = info.stringValue("margin_bottom_pc")?.toIntOrNull() ?: defaults.margin_bottom_pc,
        location_config_divisive = info.numberSwitch("location_config_divisive"),
        channel = channelsFromRemotePluginInfo(info, isSandbox),
        channel_sort = channelSortFromRemote(info.stringValue("channel_sort")),
        show_line_config = lineConfigFromRemote(info.jsonObjectOrNull("show_line_config")),
        show_line_app_config = lineAppConfigFromRemote(info.jsonObjectOrNull("show_line_app_config")),
        show_messenger_config = messengerConfigFromRemote(info.jsonObjectOrNull("show_messenger_config")),
        show_whatsapp_config = whatsappConfigFromRemote(info.jsonObjectOrNull("show_whatsapp_config")),
        show_email_config = emailConfigFromRemote(info.jsonObjectOrNull("show_email_config")),
        show_telegram_config = telegramConfigFromRemote(info.jsonObjectOrNull("show_telegram_config")),
        show_instagram_config = redirectChannelConfigFromRemote(info.jsonObjectOrNull("show_instagram_config")),
        show_tiktok_config = redirectChannelConfigFromRemote(info.jsonObjectOrNull("show_tiktok_config")),
        show_zalo_config = redirectChannelConfigFromRemote(info.jsonObjectOrNull("show_zalo_config")),
        show_vkontakte_config = redirectChannelConfigFromRemote(info.jsonObjectOrNull("show_vkontakte_config")),
        show_work_weixin_config = weixinConfigFromRemote(info.jsonObjectOrNull("show_work_weixin_config")),
        show_custom_config = customEntriesFromRemoteShowCustomConfig(info.stringValue("show_custom_config")).ifEmpty {
            // Used when the custom config is null, empty or parses to an empty array, e.g. "[]".
            defaults.show_custom_config
        },
        bulletin_board = bulletinBoardFromRemote(info.jsonObjectOrNull("bulletin_board")),
        collect_information = collectionConfigFromRemote(
            info.jsonObjectOrNull("collect_information"),
            CollectionConfig(guidance = "")
        ),
        offline_survey = collectionConfigFromRemote(
            info.jsonObjectOrNull("offline_survey"),
            CollectionConfig(guidance = "")
        ),
        home_page = homePageConfigFromRemote(info.jsonObjectOrNull("home_page")),
        show_helpdesk_config = helpdeskConfigFromRemote(info.jsonObjectOrNull("show_helpdesk_config")),
        sidebar = sidebarConfigFromShowSideConfig(
            info.objectOrStringValue("show_side_config"),
            isMobile = isMobile,
            isDemo = isDemo,
            isExclusiveLink = isExclusiveLink
        ),
        brand_info = brandInfoFromRemotePowerBy(info.jsonObjectOrNull("power_by"), defaultBrandInfo),
        plugin_remove_logo = info.numberSwitch("plugin_remove_logo"),
        report_switch = info.numberSwitch("report_switch"),
        project_id = info.stringValue("project_id") ?: defaults.project_id,
        ip_address = info.stringValue("ip_address") ?: defaults.ip_address,
        is_company = info.numberSwitch("is_company"),
        is_show_ip = info.numberSwitch("is_company") && info.numberSwitch("is_show_ip"),
        showReceptionInfo = info.stringValue("show_reception_info") != "0",
        is_search_product = info.numberSwitch("is_search_product"),
        isOnline = defaults.isOnline,
        isLimit = info.stringValue("is_limit") == "1",
        is_disable_reply = info.numberSwitch("is_disable_reply"),
        humanService = info.jsonObjectOrNull("turn_to_manual_button")?.stringValue("type") != "0",
        withdrawRecord = info.jsonObjectOrNull("withdraw_notice")?.stringValue("type") != "0",
        showSenderName = info.jsonObjectOrNull("show_customer_service_name")?.stringValue("type") != "0",
        queue_switch = info.stringValue("queue_switch") ?: defaults.queue_switch,
        queue_polling_interval = info.stringValue("queue_polling_interval")?.toIntOrNull()
            ?: defaults.queue_polling_interval,
        window_subhead_switch = info.stringValue("window_subhead_switch") ?: "1",
        integration_type = integrationTypeFromShowEffect(info.objectOrStringValue("show_effect"))
    )
}

/**
 * Returns channel identifiers in a fixed order, with the enabled custom entries' ids appended in
 * their array order. Four flags (show_line, show_plugin, show_messenger, show_whatsapp) are flat
 * strings; the rest are read from the "switch" field of a nested object.
 */
internal fun channelsFromRemotePluginInfo(info: JsonObject, isSandbox: Boolean): List<String> {
    // Sandbox ignores every remote flag and offers only the built-in chat.
    if (isSandbox) return listOf("chat")

    return buildList {
        // objectSwitch compares text exactly, so a switch of "1.0" does not enable the channel
        // here, unlike fields read through numberSwitch.
        if (info.objectSwitch("show_line_app_config") == "1") add("lineApp")
        if (info.stringValue("show_line") == "1") add("line")
        if (info.stringValue("show_plugin") == "1") add("chat")
        if (info.stringValue("show_messenger") == "1") add("messenger")
        if (info.stringValue("show_whatsapp") == "1") add("whatsapp")
        if (info.objectSwitch("show_email_config") == "1") add("email")
        if (info.objectSwitch("show_telegram_config") == "1") add("telegram")
        if (info.objectSwitch("show_instagram_config") == "1") add("instagram")
        if (info.objectSwitch("show_tiktok_config") == "1") add("tiktok")
        if (info.objectSwitch("show_zalo_config") == "1") add("zalo")
        if (info.objectSwitch("show_vkontakte_config") == "1") add("vkontakte")
        if (info.objectSwitch("show_work_weixin_config") == "1") add("weixin")
        // The custom config string is parsed again here, independently of the parse in
        // widgetInfoFromRemotePluginInfo; parse failures throw from either call.
        customEntriesFromRemoteShowCustomConfig(info.stringValue("show_custom_config"))
            .filter { it.switch == "1" }
            .forEach { add(it.id) }
    }
}

/**
 * Input is a JSON array encoded in a string. Each element must be an object with all six keys;
 * getValue throws NoSuchElementException for a missing key, and jsonPrimitive throws if a value is
 * not a primitive.
 */
internal fun customEntriesFromRemoteShowCustomConfig(rawShowCustomConfig: String?): List<CustomEntryConfig> {
    // Null and empty text both mean no custom entries; only non-empty text is parsed.
    val raw = rawShowCustomConfig ?: return emptyList()
    if (raw.isEmpty()) return emptyList()
    return CymeraJson.instance.parseToJsonElement(raw).jsonArray.map { entry ->
        val item = entry.jsonObject
        CustomEntryConfig(
            switch = item.getValue("switch").jsonPrimitive.content,
            type = item.getValue("type").jsonPrimitive.content,
            input_value = item.getValue("input_value").jsonPrimitive.content,
            entry_url = item.getValue("entry_url").jsonPrimitive.content,
            chat_url = item.getValue("chat_url").jsonPrimitive.content,
            id = item.getValue("id").jsonPrimitive.content
        )
    }
}

/**
 * Parses a JSON-array string of channel ids and drops "chat" wherever it appears, e.g.
 * ["line","chat","email"] gives ["line","email"]. A missing or empty string yields an empty list.
 */
internal fun channelSortFromRemote(rawChannelSort: String?): List<String> {
    val raw = rawChannelSort ?: return emptyList()
    if (raw.isEmpty()) return emptyList()
    return CymeraJson.instance.parseToJsonElement(raw).jsonArray
        .map { it.jsonPrimitive.content }
        .filterNot { it == "chat" }
}

/**
 * Accepts the side config either as JSON text or as an object that objectOrStringValue
 * re-serialized; both are parsed back into an object here.
 */
internal fun sidebarConfigFromShowSideConfig(
    rawShowSideConfig: String?,
    isMobile: Boolean,
    isDemo: Boolean,
    isExclusiveLink: Boolean
): SidebarConfig {
    // Without a config the sidebar falls back to SidebarConfig() and none of the context flags are
    // consulted.
    val raw = rawShowSideConfig ?: return SidebarConfig()
    if (raw.isEmpty()) return SidebarConfig()

    val sideConfig = CymeraJson.instance.parseToJsonElement(raw).jsonObject
    // "type" is required (getValue throws if absent); codes 1/2/3 map to all/mobile/desktop and
    // any other code to an empty platform that matches neither device check below.
    val platform = when (sideConfig.getValue("type").jsonPrimitive.content) {
        "1" -> "all"
        "2" -> "mobile"
        "3" -> "desktop"
        else -> ""
    }
    // A missing shrinkMode counts as "1", the sidebar style.
    val style = when (sideConfig["shrinkMode"]?.jsonPrimitive?.content ?: "1") {
        "1" -> "sidebar"
        "2" -> "single_icon"
        else -> ""
    }
    // Numeric comparison, so "1" and "1.0" both enable, while "true" does not.
    var enabled = sideConfig.getValue("switch").jsonPrimitive.content.toDoubleOrNull() == 1.0
    // Demo mode keeps the raw switch; exclusive links never show the sidebar
    enabled = if (isExclusiveLink) {
        false
    } else if (isDemo) {
        enabled
    } else if (isMobile) {
        // single_icon shows on any platform; sidebar style needs a platform of all or mobile.
        // Example: type "3" with shrinkMode "1" on mobile yields show = false.
        enabled && (style == "single_icon" || (style == "sidebar" && platform in listOf("all", "mobile")))
    } else {
        // Desktop mirror of the mobile rule, accepting all or desktop; an empty platform or style
        // never passes.
        enabled && (style == "single_icon" || (style == "sidebar" && platform in listOf("all", "desktop")))
    }

    // visiable carries the derived platform name, not the raw type code.
    return SidebarConfig(
        show = enabled,
        visiable = platform,
        text = sideConfig["text"]?.jsonPrimitive?.content ?: "",
        shrinkMode = style
    )
}

/**
 * Yields "chat" only when the decoded object's "type" is exactly "2". A missing, empty or non-"2"
 * value yields "column", and text that does not decode to a JSON object throws.
 */
internal fun integrationTypeFromShowEffect(rawShowEffect: String?): String {
    val raw = rawShowEffect ?: return "column"
    if (raw.isEmpty()) return "column"
    val type = CymeraJson.instance.parseToJsonElement(raw).jsonObject["type"]?.jsonPrimitive?.content
    return if (type == "2") "chat" else "column"
}

/**
 * The embedded JSON has browser_tab_tips and sound_notice flags; each becomes true only when its
 * value parses as the number 1.
 */
internal fun messageNoticeFromRemoteSdkMessageNotice(rawSdkMessageNotice: String?): RemoteMessageNoticeConfig {
    // Null and empty text both return a RemoteMessageNoticeConfig with its own default values.
    val raw = rawSdkMessageNotice ?: return RemoteMessageNoticeConfig()
    if (raw.isEmpty()) return RemoteMessageNoticeConfig()

    val config = CymeraJson.instance.parseToJsonElement(raw).jsonObject
    return RemoteMessageNoticeConfig(
        flashTitle = config.stringValue("browser_tab_tips")?.toDoubleOrNull() == 1.0,
        soundNotice = config.stringValue("sound_notice")?.toDoubleOrNull() == 1.0
    )
}

/**
 * With no power_by object the supplied default is returned whole.
 */
internal fun brandInfoFromRemotePowerBy(
    rawPowerBy: JsonObject?,
    defaultBrandInfo: BrandInfo = BrandInfo()
): BrandInfo {
    if (rawPowerBy == null) return defaultBrandInfo
    // Fields fall back individually: a missing or empty url or brand takes the default's value, so
    // a partial object mixes remote and default values.
    return BrandInfo(
        url = rawPowerBy.stringValue("url").orEmpty().ifEmpty { defaultBrandInfo.url },
        brand = rawPowerBy.stringValue("brand").orEmpty().ifEmpty { defaultBrandInfo.brand }
    )
}

/**
 * The nested-channel mappers below share one shape: a null object gives the all-default config,
 * and each key that is missing or not a primitive falls back to that field's default.
 */
private fun lineConfigFromRemote(rawConfig: JsonObject?): LineConfig {
    val defaults = LineConfig()
    if (rawConfig == null) return defaults
    return LineConfig(
        liff_url = rawConfig.stringValue("liff_url") ?: defaults.liff_url,
        bot_url = rawConfig.stringValue("bot_url") ?: defaults.bot_url,
        qr_code = rawConfig.stringValue("qr_code") ?: defaults.qr_code,
        type = rawConfig.stringValue("type") ?: defaults.type,
        redirect_url = rawConfig.stringValue("redirect_url") ?: defaults.redirect_url,
        enable_browse_url = rawConfig.stringValue("enable_browse_url") ?: defaults.enable_browse_url
    )
}

private fun lineAppConfigFromRemote(rawConfig: JsonObject?): LineAppConfig {
    val defaults = LineAppConfig()
    if (rawConfig == null) return defaults
    return LineAppConfig(
        input_value = rawConfig.stringValue("input_value") ?: defaults.input_value,
        redirect_url = rawConfig.stringValue("redirect_url") ?: defaults.redirect_url,
        switch = rawConfig.stringValue("switch") ?: defaults.switch,
        type = rawConfig.stringValue("type") ?: defaults.type
    )
}

private fun messengerConfigFromRemote(rawConfig: JsonObject?): MessengerConfig {
    val defaults = MessengerConfig()
    if (rawConfig == null) return defaults
    return MessengerConfig(
        type = rawConfig.stringValue("type") ?: defaults.type,
        input_value = rawConfig.stringValue("input_value") ?: defaults.input_value,
        redirect_url = rawConfig.stringValue("redirect_url") ?: defaults.redirect_url
    )
}

private fun whatsappConfigFromRemote(rawConfig: JsonObject?): WhatsappConfig {
    val defaults = WhatsappConfig()
    if (rawConfig == null) return defaults
    return WhatsappConfig(
        type = rawConfig.stringValue("type") ?: defaults.type,
        input_value = rawConfig.stringValue("input_value") ?: defaults.input_value,
        redirect_url = rawConfig.stringValue("redirect_url") ?: defaults.redirect_url,
        send_page_link = rawConfig.stringValue("send_page_link") ?: defaults.send_page_link,
        prolusion = rawConfig.stringValue("prolusion") ?: defaults.prolusion
    )
}

private fun emailConfigFromRemote(rawConfig: JsonObject?): EmailConfig {
    val defaults = EmailConfig()
    if (rawConfig == null) return defaults
    return EmailConfig(
        type = rawConfig.stringValue("type") ?: defaults.type,
        input_value = rawConfig.stringValue("input_value") ?: defaults.input_value,
        email = rawConfig.stringValue("email") ?: defaults.email
    )
}

private fun telegramConfigFromRemote(rawConfig: JsonObject?): TelegramConfig {
    val defaults = TelegramConfig()
    if (rawConfig == null) return defaults
    return TelegramConfig(
        type = rawConfig.stringValue("type") ?: defaults.type,
        input_value = rawConfig.stringValue("input_value") ?: defaults.input_value,
        redirect_url = rawConfig.stringValue("redirect_url") ?: defaults.redirect_url,
        link_params = rawConfig.stringValue("link_params") ?: defaults.link_params
    )
}

/**
 * Shared by the instagram, tiktok, zalo and vkontakte sections, which carry the same three fields.
 */
private fun redirectChannelConfigFromRemote(rawConfig: JsonObject?): RedirectChannelConfig {
    val defaults = RedirectChannelConfig()
    if (rawConfig == null) return defaults
    return RedirectChannelConfig(
        type = rawConfig.stringValue("type") ?: defaults.type,
        input_value = rawConfig.stringValue("input_value") ?: defaults.input_value,
        redirect_url = rawConfig.stringValue("redirect_url") ?: defaults.redirect_url
    )
}

private fun weixinConfigFromRemote(rawConfig: JsonObject?): WeixinConfig {
    val defaults = WeixinConfig()
    if (rawConfig == null) return defaults
    return WeixinConfig(
        input_value = rawConfig.stringValue("input_value") ?: defaults.input_value,
        kf_url = rawConfig.stringValue("kf_url") ?: defaults.kf_url
    )
}

/**
 * enabled uses numberSwitch and becomes false when absent. enable_link keeps its default unless a
 * numeric value is present, e.g. "0" gives false but "abc" gives the default.
 */
private fun bulletinBoardFromRemote(rawConfig: JsonObject?): BulletinBoard {
    val defaults = BulletinBoard()
    if (rawConfig == null) return defaults
    return BulletinBoard(
        enabled = rawConfig.numberSwitch("enabled"),
        content = rawConfig.stringValue("content") ?: defaults.content,
        link = rawConfig.stringValue("link") ?: defaults.link,
        background_color = rawConfig.stringValue("background_color") ?: defaults.background_color,
        enable_link = rawConfig.stringValue("enable_link")?.toDoubleOrNull()?.let { it == 1.0 } ?: defaults.enable_link,
        board_mode = rawConfig.stringValue("board_mode") ?: defaults.board_mode
    )
}

/**
 * Used for both collect_information and offline_survey with a default whose guidance is empty.
 * Switches become false when absent, but the text fields and option list keep the default.
 */
private fun collectionConfigFromRemote(
    rawCollection: JsonObject?,
    defaultConfig: CollectionConfig
): CollectionConfig {
    if (rawCollection == null) return defaultConfig
    // field_options falls back when it is missing, not an array, or an empty array. A non-object
    // element makes jsonObject throw.
    return CollectionConfig(
        collect_switch = rawCollection.numberSwitch("collect_switch"),
        collect_required = rawCollection.numberSwitch("collect_required"),
        collect_btn_switch = rawCollection.numberSwitch("collect_btn_switch"),
        guidance = rawCollection.stringValue("guidance") ?: defaultConfig.guidance,
        status_text = rawCollection.stringValue("status_text") ?: defaultConfig.status_text,
        field_options = rawCollection["field_options"]?.jsonArrayOrNull()
            ?.map { collectionFieldOptionFromRemote(it.jsonObject) }
            ?.takeIf { it.isNotEmpty() }
            ?: defaultConfig.field_options
    )
}

/**
 * Missing text fields become empty strings, but field_type, required and select_type default to
 * "0". select_content becomes empty when it is absent or not an array.
 */
private fun collectionFieldOptionFromRemote(option: JsonObject): CollectionFieldOption {
    return CollectionFieldOption(
        id = option.stringValue("id").orEmpty(),
        name = option.stringValue("name").orEmpty(),
        field_type = option.stringValue("field_type") ?: "0",
        required = option.stringValue("required") ?: "0",
        key = option.stringValue("key").orEmpty(),
        field_name = option.stringValue("field_name").orEmpty(),
        select_type = option.stringValue("select_type") ?: "0",
        select_content = option["select_content"]?.jsonArrayOrNull()
            ?.map { selectOptionFromRemote(it.jsonObject) }
            ?: emptyList()
    )
}

/**
 * Missing id or value becomes an empty string rather than failing.
 */
private fun selectOptionFromRemote(option: JsonObject): CollectionSelectOption {
    return CollectionSelectOption(
        id = option.stringValue("id").orEmpty(),
        value = option.stringValue("value").orEmpty()
    )
}

/**
 * enabled needs exactly "1".
 */
private fun homePageConfigFromRemote(rawConfig: JsonObject?): HomePageConfig {
    val defaults = HomePageConfig(enabled = false, title = "")
    if (rawConfig == null) return defaults
    // The title turns each literal two-character backslash-n into a real newline, e.g.
    // "Hi\\nthere" becomes two lines.
    return HomePageConfig(
        enabled = rawConfig.stringValue("enabled") == "1",
        title = rawConfig.stringValue("title")?.replace("\\n", "\n") ?: defaults.title
    )
}

/**
 * Only the title gets an explicit empty default; the other fields use HelpdeskConfig's own
 * defaults.
 */
private fun helpdeskConfigFromRemote(rawConfig: JsonObject?): HelpdeskConfig {
    val defaults = HelpdeskConfig(title = "")
    if (rawConfig == null) return defaults
    return HelpdeskConfig(
        switch = rawConfig.stringValue("switch") ?: defaults.switch,
        id = rawConfig.stringValue("id") ?: defaults.id,
        title = rawConfig.stringValue("title") ?: defaults.title,
        url = rawConfig.stringValue("url") ?: defaults.url
    )
}

/**
 * Safe cast, so a non-array element gives null instead of throwing.
 */
private fun JsonElement.jsonArrayOrNull(): JsonArray? = this as? JsonArray

/**
 * Null when the key is missing, holds JSON null, or holds a primitive or array.
 */
private fun JsonObject.jsonObjectOrNull(key: String): JsonObject? = this[key] as? JsonObject

/**
 * Numbers and booleans yield their literal text, e.g. 1 becomes "1". JSON null, objects, arrays
 * and missing keys give null.
 */
private fun JsonObject.stringValue(key: String): String? = (this[key] as? JsonPrimitive)?.contentOrNull

/**
 * A present object whose "switch" is an array or object makes jsonPrimitive throw. A JSON null
 * switch yields the text "null", which no caller treats as "1".
 */
private fun JsonObject.objectSwitch(key: String): String? {
    return (this[key] as? JsonObject)?.get("switch")?.jsonPrimitive?.content
}

/**
 * Lets callers accept a section either as a nested object, re-encoded to JSON text, or as text
 * already. Both forms then go through the same string parser.
 */
private fun JsonObject.objectOrStringValue(key: String): String? {
    return when (val value = this[key]) {
        is JsonObject -> value.toString()
        is JsonPrimitive -> value.contentOrNull
        else -> null
    }
}

/**
 * Parses as a double, so "1", "1.0" and 1 are true. "01" parses as 1.0 and is true too, while "2",
 * "yes" and a missing key are false.
 */
private fun JsonObject.numberSwitch(key: String): Boolean = stringValue(key)?.toDoubleOrNull() == 1.0
