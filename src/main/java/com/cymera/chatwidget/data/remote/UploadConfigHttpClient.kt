/*
 * Requests upload storage configuration from the get-oss-config endpoint for one module and
 * returns it parsed as OssConfig. The six request fields are built once in insertion order. They
 * are passed through withPluginSignQuery to form the URL query, and are also sent unchanged as the
 * form-encoded POST body. The HTTP call runs synchronously and can throw IOException.
 */
package com.cymera.chatwidget.data.remote

import java.io.IOException
import java.security.NoSuchAlgorithmException
import okhttp3.Call
import okhttp3.FormBody
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request

class UploadConfigHttpClient(
    private val baseUrl: String,
    private val commonRequestFactoryProvider: () -> CommonRequestFactory,
    private val callFactory: Call.Factory = OkHttpClient(),
) {
    constructor(
        baseUrl: String,
        commonRequestFactory: CommonRequestFactory,
        callFactory: Call.Factory = OkHttpClient(),
    ) : this(baseUrl, { commonRequestFactory }, callFactory)

    @Throws(IOException::class, NoSuchAlgorithmException::class)
    fun getOssConfig(
        module: String,
        modulePath: String,
        pluginId: String,
        env: String,
        platform: String,
    ): OssConfig {
        // Only the module "download" selects "cymera"; any other value, for example "upload", gets
        // "mix_ads".
        val btype = if (module == "download") "cymera" else "mix_ads"
        // linkedMapOf keeps insertion order, so the form body lists the fields in the order
        // written here.
        val params = linkedMapOf(
            "module" to module,
            "module_path" to modulePath,
            "plugin_id" to pluginId,
            "env" to env,
            "platform" to platform,
            "btype" to btype,
        )
        val queryParams = commonRequestFactoryProvider().withPluginSignQuery(params)
        val request = Request.Builder()
            .url(
                baseUrl.toHttpUrl()
                    .newBuilder()
                    .addPathSegments("sys/company/plugin/get-oss-config")
                    .applyQuery(queryParams)
                    .build(),
            )
            .post(
                FormBody.Builder().apply {
                    // The body uses the raw params rather than queryParams, so any entries that
                    // withPluginSignQuery adds appear only in the URL.
                    params.forEach { (k, v) -> add(k, v) }
                }.build(),
            )
            .build()

        return callFactory.newCall(request).execute().use { response ->
            response.body!!.string().parseOssConfig()
        }
    }
}
