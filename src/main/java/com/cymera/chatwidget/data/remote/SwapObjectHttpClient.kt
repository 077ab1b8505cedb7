/*
 * Sends a batch of bucket/object references to the swap-object-v2 endpoint and returns the parsed
 * result items. The items are serialized to a JSON array string and wrapped by
 * webSwapObjectBase64. The wrapped value is then sent twice: as the "object" query parameter
 * passed through withPluginSignQuery, and as the "object" field of a JSON POST body. The call
 * blocks the calling thread until the response is read.
 */
package com.cymera.chatwidget.data.remote

import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import okhttp3.Call
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * The provider is invoked once per request, so each call uses whatever factory it returns at that
 * moment; the secondary constructor wraps a fixed factory in such a lambda.
 */
class SwapObjectHttpClient(
    private val baseUrl: String,
    private val commonRequestFactoryProvider: () -> CommonRequestFactory,
    private val callFactory: Call.Factory = OkHttpClient(),
) {
    constructor(
        baseUrl: String,
        commonRequestFactory: CommonRequestFactory,
        callFactory: Call.Factory = OkHttpClient(),
    ) : this(baseUrl, { commonRequestFactory }, callFactory)

    fun swapObjectV2(items: List<SwapObjectRequestItem>): List<SwapObjectResultItem> {
        val rawObject = buildJsonArray {
            items.forEach { item ->
                add(buildJsonObject {
                    // Each item becomes an object with keys "id", "bucket" and "object"; objectKey
                    // is sent under the name "object".
                    put("id", item.id)
                    put("bucket", item.bucket)
                    put("object", item.objectKey)
                })
            }
        }.toString()
        val wrappedObject = rawObject.webSwapObjectBase64()
        val queryParams = commonRequestFactoryProvider().withPluginSignQuery(mapOf("object" to wrappedObject))
        val request = Request.Builder()
            .url(
                baseUrl.toHttpUrl()
                    .newBuilder()
                    .addPathSegments("sys/project/project/swap-object-v2")
                    .applyQuery(queryParams)
                    .build(),
            )
            .post(
                buildJsonObject { put("object", wrappedObject) }
                    .toString()
                    .toRequestBody("application/json".toMediaType()),
            )
            .build()

        // execute() blocks until the response arrives, and use() closes the response even if
        // reading or parsing the body throws.
        return callFactory.newCall(request).execute().use { response ->
            response.body!!.string().parseSwapObjectResult()
        }
    }
}
