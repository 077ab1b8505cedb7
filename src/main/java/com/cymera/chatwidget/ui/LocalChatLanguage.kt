/*
 * Supplies the chat language to composables and maps widget texts to localized strings through
 * ChatI18n. Each localize function compares its input with the defaults of a newly built
 * WidgetInfo. It swaps in a translated text only when the input still equals that preset, so any
 * other text passes through unchanged.
 */
package com.cymera.chatwidget.ui

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf

import com.cymera.chatwidget.core.CymeraUiState
import com.cymera.chatwidget.domain.model.CollectionAreaOption
import com.cymera.chatwidget.domain.model.CollectionConfig
import com.cymera.chatwidget.domain.model.WidgetInfo
import com.cymera.chatwidget.domain.model.helpdeskTitle
import com.cymera.chatwidget.i18n.ChatI18n

/**
 * Defaults to zh-CN when no provider above the composable sets a language.
 */
internal val LocalChatLanguage: ProvidableCompositionLocal<String> = staticCompositionLocalOf { "zh-CN" }

internal fun chatLanguage(state: CymeraUiState): String = ChatI18n.languageForState(state)

internal fun chatText(language: String, key: String, data: Map<String, String> = emptyMap()): String =
    ChatI18n.text(language, key, data)

internal fun localizedWidgetWelcomeText(text: String, language: String): String {
    val info = WidgetInfo()
    // Example: a text equal to the default welcome becomes the title.homeWelcome string, and any
    // other text is returned as is.
    return if (text == info.welcome || text == info.home_page.title)
        chatText(language, "title.homeWelcome")
    else text
}

internal fun localizedCollectionGuidance(config: CollectionConfig, type: String, language: String): String {
    val widgetInfo = WidgetInfo()
    // Type offline selects the offline survey preset; every other type falls back to the collect
    // information preset.
    val rawPreset = if (type == "offline") widgetInfo.offline_survey.guidance else widgetInfo.collect_information.guidance
    val presetKey = if (type == "offline") "msg.offlineText" else "tips.collection"
    return if (config.guidance == rawPreset) chatText(language, presetKey) else config.guidance
}

internal fun localizedHelpdeskTitle(widgetInfo: WidgetInfo, language: String): String {
    val rawTitle = widgetInfo.helpdeskTitle()
    if (rawTitle == WidgetInfo().show_helpdesk_config.title) return chatText(language, "btn.helpCenter")
    return rawTitle
}

internal fun localizedCollectionAreaDisplayText(option: CollectionAreaOption, language: String): String {
    val key = "country.${option.isoCode.lowercase()}"
    // For isoCode US and areaCode 1, the key is country.us and the result reads US+1 followed by
    // the name; zh-CN uses the option's own countryName.
    val localizedName = if (language == "zh-CN") option.countryName else chatText(language, key)
    return "${option.isoCode}+${option.areaCode} $localizedName"
}
