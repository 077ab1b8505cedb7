/*
 * Shared helpers for the remote layer. Encoders turn maps and strings into JSON text, plain Base64
 * or a remapped Base64, and builders add query or form fields. Parsers take a raw response body,
 * read its "data" object and map it into result types. The parsers do not depend on each other.
 * Each expects a JSON object with a "data" member, and kotlinx.serialization exceptions escape
 * when a required key is missing or has the wrong shape.
 */
package com.cymera.chatwidget.data.remote

import com.cymera.chatwidget.api.ChatMode
import com.cymera.chatwidget.data.serialization.CymeraJson
import com.cymera.chatwidget.domain.model.MessageItem
import java.util.Base64
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import okhttp3.HttpUrl

private const val OSS_FORM_UPLOAD_ENDPOINT = "https://oss-upload.example"

/**
 * Booleans stay JSON booleans, but numbers and every other value become JSON strings through
 * toString, so 3 is written as "3" and a null value as "null".
 */
internal fun Map<String, Any?>.toJsonString(): String =
    CymeraJson.instance.encodeToString(
        JsonObject.serializer(),
        buildJsonObject {
            this@toJsonString.forEach { (key, value) ->
                when (value) {
                    is Boolean -> put(key, value)
                    is Number -> put(key, value.toString())
                    else -> put(key, value.toString())
                }
            }
        },
    )

/** Base64 whose standard alphabet is remapped to the server's substitution alphabet. */
fun String.webSwapObjectBase64(): String =
    Base64.getEncoder()
        .encodeToString(toByteArray(Charsets.UTF_8))
        .map { char ->
            val index = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".indexOf(char)
            // Characters outside the standard alphabet pass through unchanged because their index
            // is -1; in Base64 output that means only the '=' padding.
            if (index >= 0) "6YdeOu3TyHxBlIMUocC2DXnNsr1Pft0bR+hAvVQGKEJZpw/W8jq54a9SkmigFzL7"[index] else char
        }
        .joinToString("")

/**
 * Each entry is appended with addQueryParameter, which percent-encodes keys and values, and
 * parameters already on the builder are kept.
 */
fun HttpUrl.Builder.applyQuery(query: Map<String, String>): HttpUrl.Builder =
    apply {
        query.forEach { (key, value) -> addQueryParameter(key, value) }
    }

internal fun okhttp3.FormBody.Builder.addIfNotEmpty(
    name: String,
    value: String,
): okhttp3.FormBody.Builder =
    apply {
        // An empty value is skipped, so the field is left out of the form instead of being sent
        // blank.
        if (value.isNotEmpty()) add(name, value)
    }

internal fun MutableMap<String, String>.putIfNotEmpty(
    name: String,
    value: String,
) {
    // The same rule as addIfNotEmpty applies: an empty value leaves any existing entry for name
    // untouched.
    if (value.isNotEmpty()) put(name, value)
}

internal fun String.base64Encode(): String =
    Base64.getEncoder().encodeToString(toByteArray(Charsets.UTF_8))

internal fun String.parsePluginInfoResult(
    runtimeMode: String,
): PluginInfoResult {
    val root = CymeraJson.instance.parseToJsonElement(this).jsonObject
    val data = root.getValue("data").jsonObject
    val code = root["code"]?.jsonPrimitive
    // Widget info is built from data whether or not the response turns out valid. isMobile is
    // fixed to true, and the three mode flags compare runtimeMode with the ChatMode values.
    val widgetInfo =
        widgetInfoFromRemotePluginInfo(
            info = data,
            isSandbox = runtimeMode == ChatMode.Sandbox.value,
            isMobile = true,
            isDemo = runtimeMode == ChatMode.Demo.value,
            isExclusiveLink = runtimeMode == ChatMode.ExclusiveLink.value,
        )
    // The response is valid only when code is a numeric 0 and data has at least one key. A code of
    // "0" sent as a JSON string fails because isString is true, and a missing code fails the null
    // check.
    val isValidRemoteResponse = code != null && !code.isString && code.intOrNull == 0 && data.isNotEmpty()
    return PluginInfoResult(
        widgetInfo = widgetInfo,
        isValidRemoteResponse = isValidRemoteResponse,
    )
}

internal fun String.parseUserSession(): UserSession {
    // All three fields are required. content returns a primitive's text, so a numeric is_new_user
    // of 1 becomes "1".
    val data = CymeraJson.instance.parseToJsonElement(this).jsonObject.getValue("data").jsonObject
    return UserSession(
        token = data.getValue("token").jsonPrimitive.content,
        is_new_user = data.getValue("is_new_user").jsonPrimitive.content,
        chat_user_id = data.getValue("chat_user_id").jsonPrimitive.content,
    )
}

internal fun String.parseMessageList(): List<MessageItem> {
    val data = CymeraJson.instance.parseToJsonElement(this).jsonObject.getValue("data").jsonObject
    val messages = data.getValue("messages").jsonArray
    // Each message is wrapped again as {"data": message} and serialized back to text, so the event
    // parser gets one envelope per message. An empty messages array yields an empty list.
    return messages.map { message ->
        ChatMsgReceiveMessageEventParser.parse(
            buildJsonObject {
                put("data", message)
            }.toString(),
        )
    }
}

internal fun String.parseOssConfig(): OssConfig {
    val data = CymeraJson.instance.parseToJsonElement(this).jsonObject.getValue("data").jsonObject
    // sts_config and each of its four keys are required, and getValue throws if any of them is
    // absent.
    val stsConfig = data.getValue("sts_config").jsonObject
    return OssConfig(
        path = data.getValue("path").jsonPrimitive.content,
        dews = ossDewsAcl(data.getValue("dews").jsonPrimitive.content),
        sts_config =
            OssStsConfig(
                access_key_id = stsConfig.getValue("access_key_id").jsonPrimitive.content,
                access_key_secret = stsConfig.getValue("access_key_secret").jsonPrimitive.content,
                expiration = stsConfig.getValue("expiration").jsonPrimitive.content,
                security_token = stsConfig.getValue("security_token").jsonPrimitive.content,
            ),
    )
}

/**
 * Maps numeric ACL codes to access-control names; for example, "3" gives "public-read". Any other
 * code gives "default".
 */
private fun ossDewsAcl(value: String): String =
    when (value) {
        "2" -> "public-read-write"
        "3" -> "public-read"
        "4" -> "private"
        else -> "default"
    }

internal fun String.parseSwapObjectResult(): List<SwapObjectResultItem> {
    val data = CymeraJson.instance.parseToJsonElement(this).jsonObject.getValue("data").jsonObject
    // A missing result yields an empty list. A present result must be standard Base64 of a JSON
    // array, and it is decoded with the plain alphabet, not the remapped one from
    // webSwapObjectBase64.
    val encodedResult = data["result"]?.jsonPrimitive?.content ?: return emptyList()
    val serverTimestamp = data["server_timestamp"]?.jsonPrimitive?.content.orEmpty()
    val decoded =
        Base64.getDecoder()
            .decode(encodedResult)
            .toString(Charsets.UTF_8)
    return CymeraJson.instance.parseToJsonElement(decoded)
        .jsonArray
        .map { item ->
            val obj = item.jsonObject
            SwapObjectResultItem(
                id = obj["id"]?.jsonPrimitive?.content.orEmpty(),
                objectKey = obj["object"]?.jsonPrimitive?.content.orEmpty(),
                url = obj["url"]?.jsonPrimitive?.content.orEmpty(),
                process = obj["process"]?.jsonPrimitive?.content.orEmpty(),
                send_url = obj["send_url"]?.jsonPrimitive?.content.orEmpty(),
                server_timestamp = obj["server_timestamp"]?.jsonPrimitive?.content ?: serverTimestamp,
            )
        }
}
