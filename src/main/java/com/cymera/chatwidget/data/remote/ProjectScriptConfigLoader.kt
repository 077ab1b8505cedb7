package com.cymera.chatwidget.data.remote

import com.cymera.chatwidget.api.CymeraConfig
import com.cymera.chatwidget.api.CymeraSetting
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Call
import okhttp3.OkHttpClient
import okhttp3.Request
import okio.ByteString.Companion.encodeUtf8

internal class ProjectScriptConfigLoader(
    private val callFactory: Call.Factory = OkHttpClient(),
) {
    /**
     * The blocking execute runs on the IO dispatcher. The result is null when the script has no
     * license.
     */
    suspend fun loadConfig(scriptUrl: String): CymeraConfig? {
        return withContext(Dispatchers.IO) {
            val request = Request.Builder()
                .url(scriptUrl)
                .get()
                .build()

            callFactory.newCall(request).execute().use { response ->
                parseConfig(response.body!!.string())
            }
        }
    }

    internal companion object {
        private const val CYMERA_APP_HOST = "https://app.cymera.com"
        private const val CYMERA_DEV_APP_HOST = "https://app-dev.cymera.com"
        private const val CYMERA_PRE_APP_HOST = "https://app-pre.cymera.com"
        /**
         * The widget hosts end in a slash, but the app hosts do not.
         */
        private const val CYMERA_WIDGET_HOST = "https://widget.cymera.com/"
        private const val CYMERA_DEV_WIDGET_HOST = "https://widget-dev.cymera.com/"
        private const val CYMERA_PRE_WIDGET_HOST = "https://widget-pre.cymera.com/"
        /**
         * The license must be single-quoted. The captured value stops at the next quote.
         */
        private val licensePattern = Regex("""__ssc\.license\s*=\s*'([^']+)'""")
        private val devInstallPathPattern = Regex("""/chat/widget-v2/dev/install\.js""")
        private val preInstallPathPattern = Regex("""/chat/widget-v2/pre/install\.js""")

        fun parseConfig(script: String): CymeraConfig? {
            val project = licensePattern.find(script)?.groupValues?.get(1) ?: return null
            val isPre = preInstallPathPattern.containsMatchIn(script)
            val isDev = devInstallPathPattern.containsMatchIn(script)
            // Dev is checked before pre, so a script that matches both paths gets the dev hosts.
            val appHost = when {
                isDev -> CYMERA_DEV_APP_HOST
                isPre -> CYMERA_PRE_APP_HOST
                else -> CYMERA_APP_HOST
            }
            val widgetHost = when {
                isDev -> CYMERA_DEV_WIDGET_HOST
                isPre -> CYMERA_PRE_WIDGET_HOST
                else -> CYMERA_WIDGET_HOST
            }

            return CymeraConfig(
                license = project,
                setting = CymeraSetting(
                    r_o_url = appHost.encodeUtf8().base64(),
                    widgetHost = widgetHost,
                ),
            )
        }
    }
}
