/*
 * Turns a chat MessageItem into UI state objects, one builder per bubble kind. Each builder checks
 * msg_type, parses the message string as JSON through the shared CymeraJson instance, and copies
 * fields into a state object. It returns null when the type does not match or the JSON has the
 * wrong shape. Shared private helpers read string fields with "" as the default, turn parse errors
 * into null, and derive a readable file name from a URL. quotePreviewState reads the separate
 * quote_chat JSON, and mediaPreviewTarget chains several builders and takes the first result. No
 * state is shared, so the functions can be called in any order.
 */
package com.cymera.chatwidget.ui

import com.cymera.chatwidget.data.serialization.CymeraJson
import com.cymera.chatwidget.domain.model.MessageItem
import com.cymera.chatwidget.domain.model.MessageType
import java.net.URLDecoder
import java.nio.charset.StandardCharsets
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Returns null unless the message is a template whose payload holds a promotional_card object. The
 * first state value is 100 minus the discount, so discount 20 gives 80, and a missing or
 * non-integer discount gives 100. Only the first entry of payload.buttons is read, and no button
 * gives empty text and payload.
 */
internal fun promotionalCardState(message: MessageItem): PromotionalCardState? {
    if (message.msg_type != MessageType.Template.value) return null
    val content = parseBubbleJsonObject(message.message) ?: return null
    val payload = content["payload"] as? JsonObject ?: return null
    val card = payload["promotional_card"] as? JsonObject ?: return null
    val button = payload["buttons"]?.jsonArray?.firstOrNull()?.jsonObject
    val discount = card["discount"]?.jsonPrimitive?.intOrNull ?: 0
    return PromotionalCardState(
        100 - discount,
        card.stringValue("text_color"),
        card.stringValue("btn_color"),
        card.stringValue("image"),
        card.stringValue("text"),
        button?.stringValue("text").orEmpty(),
        button?.stringValue("payload").orEmpty(),
    )
}

/**
 * Message types whose bubbles are replaced by the tips.noSupportType text instead of being
 * rendered.
 */
private val UNSUPPORTED_WEB_BUBBLE_TYPES = setOf("15", "16", "17", "20", "22", "23", "29", "48")

/**
 * Gives the localized not-supported tip only for types in the set above and null for every other
 * type, so a caller can fall through to the other builders.
 */
internal fun unsupportedMessageText(
    message: MessageItem,
    language: String = "zh-CN",
): String? = message.msg_type
    .takeIf { it in UNSUPPORTED_WEB_BUBBLE_TYPES }
    ?.let { chatText(language, "tips.noSupportType") }

// Quoted message types that are shown only as a localized type label.
private val QUOTE_PREVIEW_I18N_TYPES = setOf("3", "4", "12", "14")

/**
 * Builds a quote preview from quote_chat, a separate JSON string. It returns null when quote_chat
 * is empty, is not a JSON object or lacks chat_user_id. The four positional values are a kind tag,
 * mediaUrl, a bracketed label and text.
 */
internal fun quotePreviewState(
    message: MessageItem,
    language: String = "zh-CN",
): QuotePreviewState? {
    if (message.quote_chat.isEmpty()) return null
    val quoted = parseBubbleJsonObject(message.quote_chat) ?: return null
    if (quoted.stringValue("chat_user_id").isEmpty()) return null

    val content = quoted["content"] as? JsonObject
    // The quoted body is content.message, or content.msg when that is absent. Either one may be a
    // nested object or a string.
    val quoteRawMessage = content?.get("message") ?: content?.get("msg")
    // A top-level msg_type wins, and content.msg_type is used only when the top-level one is
    // missing or empty.
    val quoteMessageType = quoted.stringValue("msg_type").ifEmpty {
        content?.stringValue("msg_type").orEmpty()
    }

    // Most branches end in takeIf, so a quote with nothing to show gives null rather than an empty
    // preview.
    return when (quoteMessageType) {
        MessageType.Template.value -> {
            val nested = quoteRawMessage?.let { quoteJsonObjectOrNull(it) }
            val payload = nested?.get("payload") as? JsonObject
            val type = nested?.stringValue("type")
            // A template quote shows only a label: the promotional one when the nested type is
            // promotional_card or its payload holds promotional_card, otherwise the msgType.3
            // label.
            val hasPromotionPayload = type == "promotional_card" || payload?.get("promotional_card") != null
            QuotePreviewState("", "", "[${chatText(
                language,
                if (hasPromotionPayload) "msgType.promotional_card" else "msgType.3",
            )}]", "")
        }

        MessageType.MediaText.value -> {
            // A missing body, or one that is neither an object nor a JSON string, drops the whole
            // preview.
            val quoteMessage = quoteRawMessage ?: return null
            val nested = quoteJsonObjectOrNull(quoteMessage) ?: return null
            val caption = nested.stringValue("caption").trim()
            when (nested.stringValue("file_type")) {
                "image" -> QuotePreviewState(
                    "image",
                    nested.stringValue("file_url"),
                    "",
                    caption,
                ).takeIf { it.mediaUrl.isNotEmpty() || it.text.isNotEmpty() }

                "video" -> QuotePreviewState(
                    "video",
                    nested.stringValue("file_url"),
                    "",
                    caption,
                ).takeIf { it.mediaUrl.isNotEmpty() || it.text.isNotEmpty() }

                "document" -> {
                    // A document name falls back to the decoded last URL segment. The text joins
                    // the non-empty parts of title and caption with a space, so "a.pdf" with an
                    // empty caption gives "a.pdf".
                    val title = nested.stringValue("file_name").ifEmpty {
                        originFileNameForBubble(nested.stringValue("file_url"))
                    }
                    QuotePreviewState(
                        "",
                        "",
                        "[${chatText(language, "msgType.4")}]",
                        listOf(title, caption).filter { it.isNotEmpty() }.joinToString(" "),
                    ).takeIf { it.text.isNotEmpty() }
                }

                else -> QuotePreviewState("", "", "", caption).takeIf { it.text.isNotEmpty() }
            }
        }

        // quoteText strips whitespace and backticks around the body, and a body that ends up empty
        // gives null.
        MessageType.Text.value -> QuotePreviewState("", "", "", quoteRawMessage?.let(::quoteText) ?: "")
            .takeIf { it.text.isNotEmpty() }

        in QUOTE_PREVIEW_I18N_TYPES - MessageType.File.value,
            -> QuotePreviewState("", "", "[${chatText(language, "msgType.$quoteMessageType")}]", "")

        // The label-only branch above subtracts File from its set, so a file quote lands here and
        // carries its decoded file name. An empty name gives null.
        MessageType.File.value -> QuotePreviewState(
            "",
            "",
            "[${chatText(language, "msgType.4")}]",
            originFileNameForBubble(quoteRawMessage?.let(::quoteText).orEmpty()),
        ).takeIf { it.text.isNotEmpty() }

        // For image and video quotes, the cleaned body is used directly as the mediaUrl.
        MessageType.Image.value -> (quoteRawMessage?.let(::quoteText) ?: "")
            .takeIf { it.isNotEmpty() }
            ?.let { QuotePreviewState("image", it, "", "") }

        // The URL comes from the nested file_url, then from url, and otherwise from the raw text.
        MessageType.SearchSame.value -> searchSameQuoteUrl(quoteRawMessage)
            .takeIf { it.isNotEmpty() }
            ?.let { QuotePreviewState("searchSame", it, "", "") }

        MessageType.Video.value -> (quoteRawMessage?.let(::quoteText) ?: "")
            .takeIf { it.isNotEmpty() }
            ?.let { QuotePreviewState("video", it, "", "") }

        else -> (quoteRawMessage?.let(::quoteText) ?: "")
            .takeIf { it.isNotEmpty() }
            ?.let { QuotePreviewState("", "", "", it) }
    }
}

/**
 * The message must be a JSON array of product objects. The result holds the localized tip and one
 * item per element, in array order, and an empty array gives an empty list.
 */
internal fun sameProductMessageState(
    message: MessageItem,
    language: String = "zh-CN",
): SameProductMessageState? {
    if (message.msg_type != MessageType.SameProduct.value) return null
    val products = parseBubbleJsonArray(message.message) ?: return null
    return SameProductMessageState(
        chatText(language, "searchProduct.productTips"),
        products.map { raw ->
            val product = raw.jsonObject
            SameProductItemState(
                product.stringValue("goods_id"),
                product.stringValue("goods_name"),
                product.stringValue("goods_link"),
                product.stringValue("original_price"),
                product.stringValue("sale_price"),
                product.stringValue("currency_code"),
                product.stringValue("main_image"),
            )
        },
    )
}

/**
 * Reads the product_info object inside the message and returns null when it is absent.
 */
internal fun productMessageState(message: MessageItem): ProductMessageState? {
    if (message.msg_type != MessageType.Product.value) return null
    val content = parseBubbleJsonObject(message.message) ?: return null
    val product = content["product_info"]?.jsonObject ?: return null
    return ProductMessageState(
        product.stringValue("product_picture"),
        product.stringValue("product_name"),
        product.stringValue("original_price"),
        product.stringValue("price"),
        product.stringValue("currency_code"),
        product.stringValue("purchase_address"),
    )
}

internal fun mediaTextMessageState(message: MessageItem): MediaTextMessageState? {
    if (message.msg_type != MessageType.MediaText.value) return null
    val content = parseBubbleJsonObject(message.message) ?: return null
    val fileUrl = content.stringValue("file_url")
    // The name falls back to the last path segment of file_url, URL-decoded.
    val fileName = content.stringValue("file_name").ifEmpty {
        originFileNameForBubble(fileUrl)
    }
    return MediaTextMessageState(
        content.stringValue("file_type"),
        fileUrl,
        fileName,
        content.stringValue("caption"),
    )
}

/**
 * Tries each source in order, and the first non-null wins: the image preview URL, then a video
 * message, then a media-text message. A media-text message gives a target only for file_type image
 * or video, and any other type ends the chain with null.
 */
internal fun mediaPreviewTarget(message: MessageItem): MediaPreviewTarget? {
    return messageImagePreviewUrl(message)
        ?.let { MediaPreviewTarget.Image(it) }
        ?: videoMessageState(message)?.let { MediaPreviewTarget.Video(it.url) }
        ?: mediaTextMessageState(message)?.let {
            when (it.fileType) {
                "image" -> MediaPreviewTarget.Image(it.fileUrl)
                "video" -> MediaPreviewTarget.Video(it.fileUrl)
                else -> null
            }
        }
}

/**
 * The first flag stays true until a frame has rendered. The second is true only while there is
 * neither a frame nor an error, so an error before the first frame gives (true, false).
 */
internal fun videoPreviewChromeState(
    hasRenderedFrame: Boolean,
    hasError: Boolean,
): VideoPreviewChromeState = VideoPreviewChromeState(
    !hasRenderedFrame,
    !hasRenderedFrame && !hasError,
)

internal fun introductionMessageState(
    message: MessageItem,
    language: String = "zh-CN",
): IntroductionMessageState? {
    // Only Unknown and Collection messages carry this payload.
    if (message.msg_type !in setOf(MessageType.Unknown.value, MessageType.Collection.value)) {
        return null
    }
    val rawPayload = parseBubbleJsonObject(message.message) ?: return null
    // Wrapped form: the fields sit inside the "payload" object.
    val payload = if (rawPayload.containsKey("title") && rawPayload.containsKey("payload")) {
        // A wrapped message without a payload key gives null.
        rawPayload["payload"]?.jsonObject ?: return null
    } else {
        rawPayload
    }

    // Fields whose converted value is empty are dropped. The list follows the order from
    // introductionDisplayFieldIds.
    return IntroductionMessageState(
        chatText(language, "title.collectionSuccess"),
        introductionDisplayFieldIds(payload).mapNotNull { id ->
            val value = payload[id]?.let(::introductionValueString)
                ?.takeIf { it.isNotEmpty() }
                ?: return@mapNotNull null
            IntroductionFieldState(
                id,
                value,
                introductionFieldIcon(id),
                introductionFieldMultiline(id, value),
            )
        },
    )
}

private val INTRODUCTION_COMPANY_FIELDS = listOf(
    "name",
    "email",
    "phone",
    "mobile",
    "company",
)

/**
 * Puts name, email, phone and mobile first in that fixed order, then company, then the remaining
 * keys in payload order. For example, keys [age, company, email] become [email, company, age].
 */
private fun introductionDisplayFieldIds(payload: JsonObject): List<String> {
    val keys = payload.keys.toList()
    val ordered = mutableListOf<String>()
    listOf("name", "email", "phone", "mobile").filterTo(ordered) { it in keys }
    keys.filterTo(ordered) { it in INTRODUCTION_COMPANY_FIELDS && it !in ordered }
    keys.filterTo(ordered) { it !in ordered }
    return ordered
}

/**
 * Phone and mobile share an icon, and every key outside the known set gets the custom icon.
 */
private fun introductionFieldIcon(id: String): String = when (id) {
    "email" -> "icon-mail-circle"
    "mobile" -> "icon-number-circle"
    "company" -> "icon-company-name-circle"
    "phone" -> "icon-number-circle"
    "name" -> "icon-name-circle"
    else -> "icon-custom-circle"
}

/**
 * A company field wraps only when its value exceeds 60 characters, and every other field is always
 * multiline.
 */
private fun introductionFieldMultiline(id: String, value: String): Boolean = if (id in INTRODUCTION_COMPANY_FIELDS) {
    value.length > 60
} else {
    true
}

/** A missing key and a JSON null both give "". */
private fun JsonObject.stringValue(key: String): String {
    return get(key)?.jsonPrimitive?.contentOrNull.orEmpty()
}

/**
 * Arrays are flattened recursively, empty entries are skipped and the rest are joined with "、".
 * For example, ["a", null, "b"] gives "a、b".
 */
private fun introductionValueString(element: JsonElement): String = when (element) {
    JsonNull -> ""
    is JsonArray -> element
        .map { introductionValueString(it) }
        .filter { it.isNotEmpty() }
        .joinToString("、")
    else -> bubbleContentString(element)
}

private fun bubbleContentString(element: JsonElement): String {
    // A primitive gives its content without quotes. An object or array makes jsonPrimitive throw,
    // so it falls back to its JSON text.
    return runCatching { element.jsonPrimitive.content }.getOrElse {
        CymeraJson.instance.encodeToString(JsonElement.serializer(), element)
    }
}

private fun quoteText(element: JsonElement): String {
    // For example, " `abc` " becomes "abc": the outer whitespace goes first, then the backticks,
    // then any whitespace left inside them.
    return bubbleContentString(element).trim().trim('`').trim()
}

/**
 * Accepts a nested object as it is, or text that parses to a JSON object. Anything else gives
 * null.
 */
private fun quoteJsonObjectOrNull(element: JsonElement): JsonObject? {
    if (element is JsonObject) {
        return element
    }

    return parseBubbleJsonObject(quoteText(element))
}

private fun searchSameQuoteUrl(rawMessage: JsonElement?): String {
    if (rawMessage == null) return ""
    quoteJsonObjectOrNull(rawMessage)?.let { nested ->
        return nested.stringValue("file_url").ifEmpty { nested.stringValue("url") }
    }

    return quoteText(rawMessage)
}

/**
 * Any parse error or non-object root gives null, which lets callers bail out with an elvis return.
 */
private fun parseBubbleJsonObject(raw: String): JsonObject? {
    return try {
        CymeraJson.instance.parseToJsonElement(raw).jsonObject
    } catch (e: Exception) {
        null
    }
}

/**
 * Same rule as above, but the root must be an array.
 */
private fun parseBubbleJsonArray(raw: String): JsonArray? {
    return try {
        CymeraJson.instance.parseToJsonElement(raw).jsonArray
    } catch (e: Exception) {
        null
    }
}

/**
 * Takes the last path segment, drops any query and URL-decodes it. "a/b/my%20file.pdf?x=1" gives
 * "my file.pdf", and '+' also decodes to a space. A segment that does not decode, such as
 * "100%.pdf", is kept as it is.
 */
private fun originFileNameForBubble(raw: String): String {
    val segment = raw.substringAfterLast('/').substringBefore('?')
    return runCatching { URLDecoder.decode(segment, StandardCharsets.UTF_8.name()) }.getOrDefault(segment)
}

private const val FILE_MESSAGE_TEMP_PREFIX = "temp_"

internal fun fileMessageState(message: MessageItem): FileMessageState? {
    if (message.msg_type != MessageType.File.value) return null
    // A blank message gives null. The trimmed URL is both the link and the source of the file
    // name.
    val url = message.message.trim().ifEmpty { return null }
    return FileMessageState(
        url,
        originFileNameForBubble(url),
        "",
        message.c_m_id.ifEmpty { message.id },
        message.mid.contains(FILE_MESSAGE_TEMP_PREFIX),
    )
}

internal fun videoMessageState(message: MessageItem): VideoMessageState? {
    if (message.msg_type != MessageType.Video.value) return null
    // A blank message gives null, and otherwise the trimmed text is used as the URL.
    val url = message.message.trim().ifEmpty { return null }
    return VideoMessageState(url, "")
}

internal fun audioMessageState(message: MessageItem): AudioMessageState? {
    if (message.msg_type != MessageType.Audio.value) return null
    // Same blank-to-null rule as the video builder.
    val url = message.message.trim().ifEmpty { return null }
    return AudioMessageState(url)
}

internal fun productImagePreviewTarget(state: ProductMessageState): MediaPreviewTarget.Image {
    return MediaPreviewTarget.Image(state.imageUrl)
}

internal fun sameProductImagePreviewTarget(item: SameProductItemState): MediaPreviewTarget.Image {
    return MediaPreviewTarget.Image(item.mainImage)
}

/**
 * Default template: payload.text, payload.attachments (type, url, duration) and payload.buttons
 * (text, payload, type, url; an empty url gives null).
 */
internal fun templateDefaultState(message: MessageItem): TemplateDefaultState? {
    if (message.msg_type != MessageType.Template.value) return null
    // Returns null for non-template messages, for unparsable JSON or when payload is not an
    // object. Non-object attachments and buttons are skipped.
    val payload = parseBubbleJsonObject(message.message)?.get("payload") as? JsonObject ?: return null
    return TemplateDefaultState(
        payload.stringValue("text"),
        (payload["attachments"] as? JsonArray).orEmpty().mapNotNull { raw ->
            val attachment = raw as? JsonObject ?: return@mapNotNull null
            TemplateDefaultAttachmentState(
                attachment.stringValue("type"),
                attachment.stringValue("url"),
                attachment["duration"]?.jsonPrimitive?.intOrNull ?: 0,
            )
        },
        (payload["buttons"] as? JsonArray).orEmpty().mapNotNull { raw ->
            val button = raw as? JsonObject ?: return@mapNotNull null
            TemplatePostbackButtonState(
                button.stringValue("text"),
                button.stringValue("payload"),
                button.stringValue("type"),
                button.stringValue("url").ifEmpty { null },
            )
        },
    )
}

// Like buttons exist only when payload.likes is present; the choice made comes from like_result.
internal fun templateLikeState(message: MessageItem): TemplateLikeState? {
    if (message.msg_type != MessageType.Template.value) return null
    val payload = parseBubbleJsonObject(message.message)?.get("payload") as? JsonObject ?: return null
    val likes = payload["likes"] as? JsonObject ?: return null
    // The like choice is a map lookup on like_result, which is null when no like key is stored.
    return TemplateLikeState(likes.stringValue("like"), likes.stringValue("unlike"), message.like_result["like"])
}

internal fun templateEvalutionState(message: MessageItem): TemplateEvalutionState? {
    if (message.msg_type != MessageType.Template.value) return null
    val content = parseBubbleJsonObject(message.message) ?: return null
    // The type must match "invite_evalution" exactly, spelled as written.
    if (content.stringValue("type") != "invite_evalution") return null
    // A missing payload counts as an empty object, so every id becomes "" instead of the result
    // being null.
    val payload = content["payload"] as? JsonObject ?: JsonObject(emptyMap())
    return TemplateEvalutionState(
        message.mid,
        payload.stringValue("session_id"),
        payload.stringValue("flow_id"),
        payload.stringValue("step_log_id"),
        payload.stringValue("invite_evaluation_id"),
        payload.stringValue("invite_evaluation_order_id"),
        payload["score"] != null,
        payload.stringValue("comment"),
    )
}

/**
 * AI message: {type, data: {text | question, questions: [{id, question}]}}. Only a "guide" shows
 * its questions.
 */
internal fun aiReplyGuideState(message: MessageItem): AiReplyGuideState? {
    if (message.msg_type != MessageType.AiReply.value) return null
    val content = parseBubbleJsonObject(message.message) ?: return null
    // When there is no data object, the fields are read from the root object itself.
    val data = content["data"] as? JsonObject ?: content
    val questions = (data["questions"] as? JsonArray).orEmpty().mapNotNull { raw ->
        (raw as? JsonObject)?.let { AiReplyQuestionState(it.stringValue("id"), it.stringValue("question")) }
    }
    // The text prefers data.text and falls back to data.question. The last flag is true only for
    // type "guide" with at least one question.
    return AiReplyGuideState(
        data.stringValue("text").ifEmpty { data.stringValue("question") },
        questions,
        content.stringValue("type") == "guide" && questions.isNotEmpty(),
    )
}

// Quick replies: {text, buttons: [{text, payload, type, url}], select_status}; buttons show until one is chosen.
internal fun quickReplyState(message: MessageItem): QuickReplyState? {
    if (message.msg_type != MessageType.QuickReply.value) return null
    val content = parseBubbleJsonObject(message.message) ?: return null
    val buttons = (content["buttons"] as? JsonArray).orEmpty().mapNotNull { raw ->
        val button = raw as? JsonObject ?: return@mapNotNull null
        QuickReplyButtonState(
            button.stringValue("text"),
            button.stringValue("payload"),
            button.stringValue("type"),
            button.stringValue("url").ifEmpty { null },
        )
    }
    // A missing or non-integer select_status counts as 0, meaning nothing has been chosen.
    val selectStatus = content["select_status"]?.jsonPrimitive?.intOrNull ?: 0
    // Buttons show only when at least one exists and select_status is 0. For example, status 1
    // hides them.
    return QuickReplyState(content.stringValue("text"), buttons, buttons.isNotEmpty() && selectStatus == 0, selectStatus)
}
