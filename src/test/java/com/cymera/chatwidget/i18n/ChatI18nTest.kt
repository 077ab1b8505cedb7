package com.cymera.chatwidget.i18n

import com.cymera.chatwidget.api.CymeraConfig
import com.cymera.chatwidget.api.LoginInfo
import com.cymera.chatwidget.core.CymeraUiState
import com.cymera.chatwidget.domain.model.COLLECTION_AREA_OPTIONS
import com.cymera.chatwidget.domain.model.CollectionConfig
import com.cymera.chatwidget.domain.model.CollectionFieldOption
import com.cymera.chatwidget.domain.model.WidgetInfo
import com.cymera.chatwidget.domain.model.collectionFieldErrorTexts
import com.cymera.chatwidget.domain.model.collectionFormFields
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ChatI18nTest {
    private val assetLanguages = listOf(
        "ru-RU", "zh-HK", "th-TH", "mn", "vi-VN", "ja-JP", "fr", "pt", "ar", "es",
        "de", "ro", "pl", "id", "ko", "nl", "da", "it", "tr", "bn",
    )

    @Test
    fun choosesTheLanguageFromUserWidgetOrSystem() {
        assertEquals("fr", ChatI18n.resolveLanguage(userLanguage = "fr-CA", widgetLanguage = "zh-CN"))
        assertEquals("zh-CN", ChatI18n.resolveLanguage(userLanguage = "", widgetLanguage = "zh"))
        assertEquals("zh-HK", ChatI18n.resolveLanguage(userLanguage = "", widgetLanguage = "", systemLanguage = "zh-TW"))
        assertEquals(
            listOf("en-US", "en-US", "en-US", "id", "nl", "it", "th-TH"),
            listOf("en", "zh-Hans-CN", "ru-UA", "ind", "nl-BE", "it-CH", "th").map { ChatI18n.resolveLanguage(it, "") },
        )
        val state = CymeraUiState(config = CymeraConfig("key"), widgetInfo = WidgetInfo(language = "ja"))
        assertEquals("ja-JP", ChatI18n.languageForState(state))
        assertEquals("ko", ChatI18n.languageForState(state.copy(loginInfo = LoginInfo(user_id = "u", language = "ko-KR"))))
    }

    @Test
    fun fillsPlaceholdersAndFallsBackToEnglishThenTheKey() {
        assertEquals("请输入名字", ChatI18n.text("zh-CN", "msg.pleaseEnter", mapOf("msg" to "名字")))
        assertEquals("Send", ChatI18n.text("de", "btn.send"))
        assertEquals("btn", ChatI18n.text("en-US", "btn"))
        assertEquals(
            COLLECTION_AREA_OPTIONS.size,
            COLLECTION_AREA_OPTIONS.map { ChatI18n.text("en-US", "country.${it.isoCode.lowercase()}") }.filterNot { it.startsWith("country.") }.toSet().size,
        )
        assertEquals("Taiwan, China", ChatI18n.text("en-US", "country.tw"))
    }

    @Test
    fun configuredAssetsFallThroughToEnglish() {
        ChatI18n.configure(RuntimeEnvironment.getApplication())
        assetLanguages.forEach { assertEquals(it, "Please enter your email", ChatI18n.text(it, "msg.requiredEmail")) }
        assertEquals("msgType.99", ChatI18n.text("zh-CN", "msgType.99"))
        assertEquals("msgType.99", ChatI18n.text("en-US", "msgType.99"))
        val required = listOf("name", "email", "phone", "company").map { CollectionFieldOption(it, it, "0", "1", it) }
        val errors = CollectionConfig(field_options = required).collectionFieldErrorTexts(emptyMap())
        val keys = listOf("msg.requiredName", "msg.requiredEmail", "msg.requiredArea", "msg.requiredCompany")
        assertEquals(errors.values.toList(), keys.map { ChatI18n.text("zh-CN", it) })
        val labels = CollectionConfig(field_options = required).collectionFormFields().map { it.label }
        assertEquals(labels, required.map { ChatI18n.text("zh-CN", "placeholder.${it.key}") })
        assertEquals(CollectionConfig().guidance, ChatI18n.text("zh-CN", "tips.collection"))
    }
}
