/*
 * Builds the Retrofit instance and the per-feature HTTP clients, giving each one the base URL that
 * EndpointResolver derives from the shared config. Message-traffic clients get the message host.
 * Plugin-info and widget-user clients get the widget host. User, upload-config and swap-object
 * clients get the API host. Each factory call creates a new client and reads the config again. The
 * CommonRequestFactory providers are passed through here without being invoked.
 */
package com.cymera.chatwidget.data.remote

import com.cymera.chatwidget.api.CymeraConfig
import com.cymera.chatwidget.data.serialization.CymeraJson
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.kotlinx.serialization.asConverterFactory
import java.util.concurrent.TimeUnit

internal class NetworkClient(
    private val config: CymeraConfig,
) {
    private val endpointResolver = EndpointResolver(config)

    /**
     * Each call builds a new OkHttpClient with 30-second connect, read and write timeouts and a
     * JSON converter backed by the shared CymeraJson instance. The base URL is the API host.
     */
    fun createRetrofit(): Retrofit = Retrofit.Builder()
        .baseUrl(resolveBaseUrl())
        .client(
            OkHttpClient.Builder()
                .connectTimeout(30, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS)
                .build(),
        )
        .addConverterFactory(CymeraJson.instance.asConverterFactory("application/json".toMediaType()))
        .build()

    /**
     * The message-event, send-message, auto and message-list clients all share the message host.
     */
    fun createChatMsgEventHttpClient(): ChatMsgEventHttpClient = ChatMsgEventHttpClient(
        baseUrl = endpointResolver.messageHttpBaseUrl(),
    )

    fun createChatMsgSendMessageHttpClient(): ChatMsgSendMessageHttpClient = ChatMsgSendMessageHttpClient(
        baseUrl = endpointResolver.messageHttpBaseUrl(),
    )

    fun createPluginInfoHttpClient(
        commonRequestFactoryProvider: () -> CommonRequestFactory,
    ): PluginInfoHttpClient = PluginInfoHttpClient(
        baseUrl = endpointResolver.widgetBaseUrl(),
        commonRequestFactoryProvider = commonRequestFactoryProvider,
    )

    internal fun createSdkLoadLogHttpClient(
        commonRequestFactoryProvider: () -> CommonRequestFactory,
    ): SdkLoadLogHttpClient? {
        // No client is created when the widget host has no known log host, so callers must handle
        // null and skip load logging.
        val baseUrl = endpointResolver.logBaseUrl() ?: return null
        return SdkLoadLogHttpClient(
            baseUrl = baseUrl,
            pluginId = config.license,
            commonRequestFactoryProvider = commonRequestFactoryProvider,
        )
    }

    fun createUserHttpClient(
        commonRequestFactoryProvider: () -> CommonRequestFactory,
    ): UserHttpClient = UserHttpClient(
        baseUrl = endpointResolver.apiBaseUrl(),
        commonRequestFactoryProvider = commonRequestFactoryProvider,
    )

    fun createChatAutoHttpClient(): ChatAutoHttpClient = ChatAutoHttpClient(
        baseUrl = endpointResolver.messageHttpBaseUrl(),
    )

    fun createChatMsgListHttpClient(
        commonRequestFactoryProvider: () -> CommonRequestFactory,
    ): ChatMsgListHttpClient = ChatMsgListHttpClient(
        baseUrl = endpointResolver.messageHttpBaseUrl(),
        commonRequestFactoryProvider = commonRequestFactoryProvider,
    )

    fun createWidgetUserHttpClient(
        commonRequestFactoryProvider: () -> CommonRequestFactory,
    ): WidgetUserHttpClient = WidgetUserHttpClient(
        baseUrl = endpointResolver.widgetBaseUrl(),
        commonRequestFactoryProvider = commonRequestFactoryProvider,
    )

    fun createUploadConfigHttpClient(
        commonRequestFactoryProvider: () -> CommonRequestFactory,
    ): UploadConfigHttpClient = UploadConfigHttpClient(
        baseUrl = endpointResolver.apiBaseUrl(),
        commonRequestFactoryProvider = commonRequestFactoryProvider,
    )

    fun createSwapObjectHttpClient(
        commonRequestFactoryProvider: () -> CommonRequestFactory,
    ): SwapObjectHttpClient = SwapObjectHttpClient(
        baseUrl = endpointResolver.apiBaseUrl(),
        commonRequestFactoryProvider = commonRequestFactoryProvider,
    )

    private fun resolveBaseUrl(): String = endpointResolver.apiBaseUrl()
}
