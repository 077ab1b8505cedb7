/*
 * Uploads one file to object storage with a signed multipart form POST and returns the object's
 * URL. upload builds a Base64 policy from the STS expiration and signs it with HMAC-SHA1 using the
 * access key secret. It then posts the signature, key id, policy, security token, ACL and object
 * key ahead of the file bytes. The call is blocking, so it must run off the main thread.
 */
package com.cymera.chatwidget.data.remote

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import okhttp3.Call
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import java.util.Base64
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

class OssFormUploadClient(
    private val endpoint: String = "https://oss-upload.chatvendor.example",
    private val callFactory: Call.Factory = OkHttpClient(),
) {
    fun upload(
        config: OssConfig,
        objectKey: String,
        fileName: String,
        contentType: String,
        bytes: ByteArray,
    ): String {
        // The policy allows any body size from 0 up to 1073741824 bytes (1 GiB) until the
        // expiration time.
        val policy = createPolicy(config.sts_config.expiration)
        val signature = hmacSha1Base64(policy, config.sts_config.access_key_secret)
        val body = MultipartBody.Builder()
            .setType(MultipartBody.FORM)
            .addFormDataPart("signature", signature)
            .addFormDataPart("ossAccessKeyId", config.sts_config.access_key_id)
            .addFormDataPart("policy", policy)
            .addFormDataPart("x-oss-security-token", config.sts_config.security_token)
            .addFormDataPart("x-oss-object-acl", config.dews)
            .addFormDataPart("key", objectKey)
            .addFormDataPart(
                "file",
                fileName,
                bytes.toRequestBody(contentType.toMediaType()),
            )
            .build()

        val request = Request.Builder()
            .url(endpoint.toHttpUrl())
            .post(body)
            .build()

        // Only 204 counts as success, so even a 200 throws an IllegalStateException carrying the
        // status, message and body. use closes the response in either case.
        callFactory.newCall(request).execute().use { response ->
            if (response.code != OSS_UPLOAD_SUCCESS_CODE) {
                error("OSS upload failed: ${response.code} ${response.message} ${response.body?.string().orEmpty()}")
            }
        }

        return "${endpoint.removeSuffix("/")}/$objectKey"
    }

    private fun createPolicy(expiration: String): String = JsonObject(
        buildMap {
            put("expiration", JsonPrimitive(expiration))
            put(
                "conditions",
                JsonArray(
                    listOf(
                        JsonArray(
                            listOf(
                                JsonPrimitive("content-length-range"),
                                JsonPrimitive(0),
                                JsonPrimitive(1024 * 1024 * 1024),
                            ),
                        ),
                    ),
                ),
            )
        },
    ).toString().toByteArray().let { bytes ->
        Base64.getEncoder().encodeToString(bytes)
    }

    /**
     * Returns the Base64 of the raw HMAC-SHA1 bytes, with both the secret and the value encoded as
     * UTF-8.
     */
    private fun hmacSha1Base64(value: String, secret: String): String {
        val mac = Mac.getInstance("HmacSHA1")
        mac.init(SecretKeySpec(secret.toByteArray(), "HmacSHA1"))
        return Base64.getEncoder().encodeToString(mac.doFinal(value.toByteArray()))
    }

    private companion object {
        const val OSS_UPLOAD_SUCCESS_CODE = 204
    }
}
