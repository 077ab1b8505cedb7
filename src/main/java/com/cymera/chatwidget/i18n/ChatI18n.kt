/*
 * Picks a supported language for the chat widget and returns translated strings by key for it.
 * Language choice goes through resolveLanguage and supportedLanguage, which normalize tags with
 * dealLanguageMap and fall back to en-US. Lookup tries the bundled maps first, then a per-language
 * JSON asset cached in assetMessages, then English, then the key itself, and finally fills
 * placeholders. configure must run before asset files can be read.
 */
package com.cymera.chatwidget.i18n

import android.content.Context
import android.content.res.AssetManager
import com.cymera.chatwidget.core.CymeraUiState
import com.cymera.chatwidget.data.serialization.CymeraJson
import java.io.BufferedReader
import java.io.InputStreamReader
import java.util.Locale
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

object ChatI18n {
    private val supportLang = setOf(
        "zh-CN", "en-US", "ru-RU", "zh-HK", "th-TH", "mn", "vi-VN", "ja-JP",
        "fr", "pt", "ar", "es", "de", "ro", "pl", "id", "ko", "nl", "da", "it", "tr", "bn",
    )

    /**
     * Set by configure; while it is null, asset lookups return null, so only the bundled maps and
     * the raw key are used.
     */
    @Volatile
    private var assets: AssetManager? = null
    private val staticMessages = mapOf(
        "zh-CN" to zhCnMessages,
        "en-US" to enUsMessages,
    )

    // Parsed locale files per language; a null entry means no file could be loaded.
    private val assetMessages = mutableMapOf<String, JsonObject?>()

    fun configure(context: Context) {
        assets = context.applicationContext.assets
    }

    fun languageForState(state: CymeraUiState): String {
        return resolveLanguage(
            userLanguage = state.loginInfo?.language.orEmpty(),
            widgetLanguage = state.widgetInfo.language,
        )
    }

    fun resolveLanguage(
        userLanguage: String,
        widgetLanguage: String,
        systemLanguage: String = Locale.getDefault().toLanguageTag(),
    ): String {
        // The user setting wins over the widget setting; if both are empty the value is "auto",
        // which uses the system locale tag.
        val wanted = userLanguage.ifEmpty { widgetLanguage.ifEmpty { "auto" } }
        return supportedLanguage(wanted, systemLanguage)
    }

    fun text(language: String, key: String, data: Map<String, String> = emptyMap()): String {
        val lang = supportedLanguage(language)
        // For "de" there is no bundled map, so the de asset file is tried, then English, then the
        // key is returned as is.
        val value = staticMessages[lang]?.get(key)
            ?: assetText(lang, key)
            ?: enUsMessages[key]
            ?: key
        return replaceTextKey(value, data)
    }

    private fun supportedLanguage(language: String, systemLanguage: String = Locale.getDefault().toLanguageTag()): String {
        return if (language == "auto") {
            val mapped = dealLanguageMap(systemLanguage)
            // Tags that nothing maps, such as "en-GB", stay unchanged, are not in supportLang, and
            // so become "en-US".
            if (mapped in supportLang) mapped else "en-US"
        } else {
            val mapped = dealLanguageMap(language)
            if (mapped in supportLang) mapped else "en-US"
        }
    }

    // Normalizes language tags to the codes used by the bundled translations.
    private fun dealLanguageMap(language: String): String {
        val mapped = when (language) {
            "ja" -> "ja-JP"
            "ru" -> "ru-RU"
            "zh" -> "zh-CN"
            "ind" -> "id"
            "da-DK" -> "da"
            "it-IT", "it-CH" -> "it"
            "ko-KR" -> "ko"
            "nl-NL", "nl-BE" -> "nl"
            "tr-TR" -> "tr"
            "zh-TW" -> "zh-HK"
            else -> language
        }
        // This second pass catches regional variants by prefix, so "pt-BR" becomes "pt" and
        // "es-MX" becomes "es"; a tag that matches no prefix, such as "zh-HK", is returned as
        // mapped.
        val lower = mapped.lowercase(Locale.ROOT)
        return when {
            lower.startsWith("th") -> "th-TH"
            lower.startsWith("vi") -> "vi-VN"
            lower.startsWith("mn") -> "mn"
            lower.startsWith("ja") -> "ja-JP"
            lower.startsWith("fr") -> "fr"
            lower.startsWith("es") -> "es"
            lower.startsWith("ar") -> "ar"
            lower.startsWith("pt") -> "pt"
            lower.startsWith("de") -> "de"
            lower.startsWith("ro") -> "ro"
            lower.startsWith("pl") -> "pl"
            lower.startsWith("id") -> "id"
            lower.startsWith("ko") -> "ko"
            lower.startsWith("nl") -> "nl"
            lower.startsWith("da") -> "da"
            lower.startsWith("it") -> "it"
            lower.startsWith("tr") -> "tr"
            lower.startsWith("bn") -> "bn"
            else -> mapped
        }
    }

    private fun assetText(language: String, key: String): String? {
        val root = assetMessages.getOrPut(language) {
            // Reads cymera/locales/<language>/all.json and stores its parsed root object under
            // that language.
            val input = assets?.open("cymera/locales/$language/all.json") ?: return@getOrPut null
            input.bufferedReader().use { reader ->
                CymeraJson.instance.parseToJsonElement(reader.readText()).jsonObject
            }
        } ?: return null
        return jsonText(root, key)
    }

    // Follows a dot-separated key path through nested JSON objects.
    private fun jsonText(root: JsonObject, key: String): String? {
        val path = key.split(".")
        var node: JsonElement? = root
        for (part in path) {
            // A missing part makes node null, and it stays null for the rest of the path.
            node = (node as? JsonObject)?.get(part)
        }
        // If the path ends on an object or array, jsonPrimitive throws and runCatching turns that
        // into null, so text falls back to English.
        return runCatching { node?.jsonPrimitive?.content }.getOrNull()
    }

    private fun replaceTextKey(text: String, data: Map<String, String>): String {
        var result = text
        // Each "{key}" placeholder is replaced in map order, so "Hi {name}" with name=Ann gives
        // "Hi Ann"; placeholders with no entry in data stay as written.
        data.forEach { (key, value) ->
            result = result.replace("{$key}", value)
        }
        return result
    }
}
