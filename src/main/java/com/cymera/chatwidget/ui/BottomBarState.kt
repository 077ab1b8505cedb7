/*
 * Derives the bottom bar's display state and the account pop-up's contents from widget
 * configuration and host settings. bottomBarState decides which entries appear.
 * bottomBarAccountState fills in localized text through chatText and takes the report link from
 * bottomBarReportUrl, which encodes each query value with encodeReportParam.
 */
package com.cymera.chatwidget.ui

import com.cymera.chatwidget.api.ChatMode
import com.cymera.chatwidget.api.CymeraSetting
import com.cymera.chatwidget.domain.model.WidgetInfo
import java.net.URLEncoder
import java.nio.charset.StandardCharsets

/**
 * 底部品牌栏显示状态。
 */
internal data class BottomBarState(
    val visible: Boolean,
    val showAccountEntry: Boolean,
    val showBrandEntry: Boolean,
    val showDivider: Boolean,
    val brandText: String,
    val brandUrl: String
)

internal const val BOTTOM_BAR_ABOUT_ACCOUNT = "\u5173\u4e8e\u8be5\u8d26\u53f7"
internal const val BOTTOM_BAR_REPORT = "\u4e3e\u62a5"
internal const val BOTTOM_BAR_VERIFY_TYPE = "\u8ba4\u8bc1\u7c7b\u578b"

/**
 * 从插件配置推导底部栏可见状态。
 */
internal fun bottomBarState(widgetInfo: WidgetInfo, setting: CymeraSetting): BottomBarState {
    // The account entry appears when IP display, reporting, or both are switched on.
    val showAccount = widgetInfo.is_show_ip || widgetInfo.report_switch
    val showBrandEntry = !bottomBarRemoveLogo(widgetInfo, setting)
    // For example, with IP shown and the logo removed, the bar stays visible but shows no divider,
    // because the divider needs both entries.
    return BottomBarState(
        visible = showAccount || showBrandEntry,
        showAccountEntry = showAccount,
        showBrandEntry = showBrandEntry,
        showDivider = showAccount && showBrandEntry,
        brandText = "Powered by ${widgetInfo.brand_info.brand}",
        brandUrl = widgetInfo.brand_info.url
    )
}

/**
 * 构建底部账号信息弹窗的状态。
 */
internal fun bottomBarAccountState(
    widgetInfo: WidgetInfo,
    language: String = "zh-CN",
    pluginId: String = "",
    chatUserId: String = "",
    sourceUrl: String = "",
    widgetHost: String = ""
): BottomBarAccountState {
    // is_company chooses between the enterprise and personal verify-type keys. Both labels are
    // looked up in the caller's language.
    return BottomBarAccountState(
        verifyTypeText = if (widgetInfo.is_company) {
            chatText(language, "verifyLangInfo.enterprise")
        } else {
            chatText(language, "verifyLangInfo.personal")
        },
        ipAddress = widgetInfo.ip_address,
        riskTips = chatText(language, "verifyLangInfo.riskTips"),
        showIpInfo = widgetInfo.is_show_ip,
        showReportEntry = widgetInfo.report_switch,
        reportUrl = bottomBarReportUrl(
            widgetInfo = widgetInfo,
            pluginId = pluginId,
            chatUserId = chatUserId,
            sourceUrl = sourceUrl,
            widgetHost = widgetHost
        )
    )
}

/**
 * Returns false for any URL that contains the substring "vendor.example". Every other URL returns
 * true.
 */
internal fun bottomBarBrandShouldOpen(url: String): Boolean = !url.contains("vendor.example")

/**
 * 判断是否隐藏底部品牌入口。
 */
private fun bottomBarRemoveLogo(widgetInfo: WidgetInfo, setting: CymeraSetting): Boolean {
    // Any one of these conditions hides the brand entry: the plugin's remove-logo flag, a mode
    // string equal to the Preview or Sandbox value, or a customized setting.
    return widgetInfo.plugin_remove_logo ||
        setting.mode == ChatMode.Preview.value ||
        setting.mode == ChatMode.Sandbox.value ||
        setting.isCustomized
}

internal fun bottomBarReportUrl(
    widgetInfo: WidgetInfo,
    pluginId: String,
    chatUserId: String,
    sourceUrl: String,
    widgetHost: String
): String {
    // Only a host containing the dev substring gets the test base. Every other host, including an
    // empty one, gets the production base.
    val baseUrl = if (widgetHost.contains("widget-dev.vendor.example")) {
        "https://report-test.vendor.example/"
    } else {
        "https://report.vendor.example/"
    }
    // Every parameter is appended in a fixed order even when it is empty. For example, an empty
    // chatUserId still yields "&chat_user_id=" with no value.
    return buildString {
        append(baseUrl)
        append("report?plugin_id=").append(encodeReportParam(pluginId))
        append("&plugin_name=").append(encodeReportParam(widgetInfo.plugin_name))
        append("&window_name=").append(encodeReportParam(widgetInfo.window_name))
        append("&project_id=").append(encodeReportParam(widgetInfo.project_id))
        append("&chat_user_id=").append(encodeReportParam(chatUserId))
        append("&exclusive_link=").append(encodeReportParam(sourceUrl))
    }
}

private fun encodeReportParam(value: String): String {
    // Form encoding turns spaces into "+" and escapes "&" and "=". For example, "a b&c" becomes
    // "a+b%26c", so a value cannot split the query string.
    return URLEncoder.encode(value, StandardCharsets.UTF_8.name())
}
