/*
 * Puts the widget's HTTP clients behind one open class, so callers reach plugin info, user
 * creation, message lists, chat events, uploads and message sending through a single object. Most
 * methods pass their arguments unchanged to one client. Where the class decides anything itself,
 * it checks configuration first: a blank widgetHost or r_o_url gives a local default instead of a
 * request. loadWidgetInfo records whether a valid remote plugin response arrived, and that flag
 * gates the same-day SDK load report, so loadWidgetInfo must run before reporting can be allowed.
 * Every method is open, so a subclass can replace any single call.
 */
package com.cymera.chatwidget.data.remote

import com.cymera.chatwidget.api.LoginInfo
import com.cymera.chatwidget.api.CymeraConfig
import com.cymera.chatwidget.data.serialization.CymeraJson
import com.cymera.chatwidget.domain.model.MessageItem
import com.cymera.chatwidget.domain.model.WidgetInfo
import java.io.IOException
import java.security.NoSuchAlgorithmException
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Sent as the source argument, next to the trigger type below, when the promotional card reports
 * its email trigger.
 */
private const val PROMOTIONAL_CARD_SOURCE = "3"

private const val PROMOTIONAL_CARD_TRIGGER_TYPE = "16"

/**
 * Remote data source: delegates widget bootstrap, user creation and chat events to the HTTP clients.
 */
open class RemoteDataSource(
    private val config: CymeraConfig,
    commonRequestFactoryProvider: () -> CommonRequestFactory = {
        CommonRequestFactory(config, CommonRequestRuntimeContext(requestTimeMillis = System.currentTimeMillis()))
    },
    private val pluginInfoHttpClient: PluginInfoHttpClient =
        NetworkClient(config = config).createPluginInfoHttpClient(commonRequestFactoryProvider),
    private val userHttpClient: UserHttpClient =
        NetworkClient(config = config).createUserHttpClient(commonRequestFactoryProvider),
    private val chatAutoHttpClient: ChatAutoHttpClient =
        NetworkClient(config = config).createChatAutoHttpClient(),
    private val chatMsgListHttpClient: ChatMsgListHttpClient =
        NetworkClient(config = config).createChatMsgListHttpClient(commonRequestFactoryProvider),
    private val widgetUserHttpClient: WidgetUserHttpClient =
        NetworkClient(config = config).createWidgetUserHttpClient(commonRequestFactoryProvider),
    private val uploadConfigHttpClient: UploadConfigHttpClient =
        NetworkClient(config = config).createUploadConfigHttpClient(commonRequestFactoryProvider),
    private val swapObjectHttpClient: SwapObjectHttpClient =
        NetworkClient(config = config).createSwapObjectHttpClient(commonRequestFactoryProvider),
    private val ossFormUploadClient: OssFormUploadClient =
        System.getProperty("cymera.oss.endpoint")?.let { OssFormUploadClient(endpoint = it) } ?: OssFormUploadClient(),
    private val eventHttpClient: ChatMsgEventHttpClient =
        NetworkClient(config = config).createChatMsgEventHttpClient(),
    private val sendMessageHttpClient: ChatMsgSendMessageHttpClient =
        NetworkClient(config = config).createChatMsgSendMessageHttpClient()
) {
    // Fetches plugin info only when a widget host is configured, and sets the validity flag on
    // both paths, so the flag reflects the most recent load.
    open suspend fun loadWidgetInfo(): WidgetInfo {
        return if (config.setting.widgetHost.isNotBlank()) {
            val remoteResponse = pluginInfoHttpClient.executeResult()
            // Only this branch can set the flag to true; canReportSdkSameDayLoad reads it.
            validRemotePluginInfoLoaded = remoteResponse.isValidRemoteResponse
            remoteResponse.widgetInfo
        } else {
            // 未配置 widgetHost 时返回本地默认配置
            validRemotePluginInfoLoaded = false
            networkClient.createRetrofit()
            // The window name depends only on whether a license is set: an empty license gives
            // "CymeRa Demo", and any other value gives "CymeRa".
            WidgetInfo(window_name = if (config.license.isNotEmpty()) "CymeRa" else "CymeRa Demo")
        }
    }

    // This is false until loadWidgetInfo has stored a valid remote response. It also stays false
    // when the network client produced no SDK load log client.
    internal open fun canReportSdkSameDayLoad(): Boolean = validRemotePluginInfoLoaded && sdkLoadLogHttpClient != null

    // Returns false when no SDK load log client exists. Otherwise it returns true only if execute
    // yields exactly true.
    internal open suspend fun reportSdkSameDayLoad(timestamp: String, sdkVersion: String): Boolean {
        return sdkLoadLogHttpClient?.execute(timestamp, sdkVersion) == true
    }

    // These properties are initialized in declaration order after the constructor parameters,
    // whatever their position among the methods. The flag below therefore starts false until
    // loadWidgetInfo runs.
    private val networkClient = NetworkClient(config = config)
    // This client may be null. The reporting methods above handle the null case instead of
    // failing.
    private val sdkLoadLogHttpClient: SdkLoadLogHttpClient? =
        networkClient.createSdkLoadLogHttpClient(commonRequestFactoryProvider)
    private var validRemotePluginInfoLoaded = false

    // This overload takes ready-made request params and is internal to the module. The public
    // overload below builds the request from login info, source URL and user info.
    internal open fun createUser(params: CreateUserRequestParams): UserSession {
        // With a blank r_o_url no request is made. The caller gets a placeholder session with
        // empty token and new-user flag and chat user id "0".
        return if (config.setting.r_o_url.isNotBlank()) {
            userHttpClient.createUser(params)
        } else {
            UserSession(
                token = "",
                is_new_user = "",
                chat_user_id = "0"
            )
        }
    }

    // Uses the same r_o_url gate and placeholder session as the overload above, so callers get a
    // session object whether or not a request was made.
    open fun createUser(
        loginInfo: LoginInfo,
        sourceUrl: String,
        userInfo: Map<String, Any>
    ): UserSession {
        return if (config.setting.r_o_url.isNotBlank()) {
            userHttpClient.createUser(loginInfo, sourceUrl, userInfo)
        } else {
            UserSession(
                token = "",
                is_new_user = "",
                chat_user_id = "0"
            )
        }
    }

    // Forwards the new-user flag as a string, such as the is_new_user value from a UserSession.
    // The chat client does the request.
    open fun userTrigger(
        auth: RealtimeAuthParams,
        flowId: String,
        data: String,
        isNewUser: String
    ) {
        chatAutoHttpClient.userTrigger(auth, flowId, data, isNewUser)
    }

    /**
     * 推广卡片提交：
     * 1) 先上报 email 触发事件，type=16、source=3；
     * 2) 再更新访客邮箱。
     */
    open fun updateUserInfoByPromotionalCard(
        auth: RealtimeAuthParams,
        email: String,
        flowId: String
    ) {
        // The trigger payload carries the login token, email and chat user id as a JSON string,
        // encoded with the shared CymeraJson instance.
        val coreInfo = CymeraJson.instance.encodeToString(
            JsonObject.serializer(),
            buildJsonObject {
                // The keys are inserted in this order, so the encoded string lists token, email
                // and chat_user_id in that sequence.
                put("token", auth.login_token)
                put("email", email)
                put("chat_user_id", auth.chat_user_id)
            }
        )
        chatAutoHttpClient.trigger(
            auth,
            PROMOTIONAL_CARD_TRIGGER_TYPE,
            PROMOTIONAL_CARD_SOURCE,
            flowId,
            coreInfo
        )
        // If the trigger call throws, the exception propagates before this point and the visitor
        // email is not updated.
        userHttpClient.updateUser(
            auth.login_token,
            email,
            auth.chat_user_id
        )
    }

    // An empty sequenceId is passed through unchanged when the caller gives none. The list client
    // decides what that means.
    open fun unreadMsgList(
        auth: RealtimeAuthParams,
        directionType: String,
        sequenceId: String = ""
    ): List<MessageItem> {
        return chatMsgListHttpClient.unreadMsgList(auth, directionType, sequenceId)
    }

    // The sender type and limit go straight to the list client; no bounds check is done here.
    open fun recentMsgList(
        auth: RealtimeAuthParams,
        senderType: Int,
        limit: Int,
        directionType: String,
        sequenceId: String = ""
    ): List<MessageItem> {
        return chatMsgListHttpClient.recentMsgList(auth, senderType, limit, directionType, sequenceId)
    }

    // The flow id always comes from the configuration here, unlike openFrameByHttpEvent, which
    // lets the caller supply one.
    open fun readMessageByHttpEvent(auth: RealtimeAuthParams, sequenceId: String = "") {
        eventHttpClient.executeReadMessage(auth, config.setting.flowId, sequenceId)
    }

    // The flow id defaults to the configured one, but a caller may pass a different flow.
    open fun openFrameByHttpEvent(auth: RealtimeAuthParams, flowId: String = config.setting.flowId) {
        eventHttpClient.executeOpenFrame(auth, flowId)
    }

    // Takes only the auth parameters; the event client builds the rest of the human-service
    // request.
    open fun humanServiceByHttpEvent(auth: RealtimeAuthParams) {
        eventHttpClient.executeHumanService(auth)
    }

    // The sequence id is required here and has no default, unlike the read-message event.
    open fun streamStopByHttpEvent(auth: RealtimeAuthParams, sequenceId: String) {
        eventHttpClient.executeStreamStop(auth, sequenceId)
    }

    open fun likeMessageByHttpEvent(
        auth: RealtimeAuthParams,
        sequenceId: String,
        flowId: String,
        likeResult: String,
        postback: String,
        clientMessageId: String,
        clientType: String,
        clientVersion: String
    ) {
        // All like details, including client type and version, are forwarded in the same order as
        // the parameters.
        eventHttpClient.executeLike(
            auth,
            sequenceId,
            flowId,
            likeResult,
            postback,
            clientMessageId,
            clientType,
            clientVersion
        )
    }

    open fun evalutionMessageByHttpEvent(
        auth: RealtimeAuthParams,
        sessionId: String,
        sequenceId: String,
        flowId: String,
        stepLogId: String,
        score: Int,
        comment: String,
        inviteEvaluationId: String,
        inviteEvaluationOrderId: String,
        clientMessageId: String,
        clientType: String,
        clientVersion: String
    ): Int? {
        // The nullable Int result comes unchanged from the event client. This class does not
        // interpret it.
        return eventHttpClient.executeEvalution(
            auth,
            sessionId,
            sequenceId,
            flowId,
            stepLogId,
            score,
            comment,
            inviteEvaluationId,
            inviteEvaluationOrderId,
            clientMessageId,
            clientType,
            clientVersion
        )
    }

    // Returns the raw JSON object from the widget user client without mapping it to a model.
    open fun assignInfo(auth: RealtimeAuthParams): JsonObject {
        return widgetUserHttpClient.assignInfo(auth)
    }

    // Queue status is looked up by chat user id alone, without the full auth parameters.
    open fun pluginQueueStatus(chatUserId: String): PluginQueueStatusData {
        return widgetUserHttpClient.pluginQueueStatus(chatUserId)
    }

    // The @Throws annotation declares the two checked exceptions for Java callers. The upload
    // config client is what raises them.
    @Throws(IOException::class, NoSuchAlgorithmException::class)
    open fun getOssConfig(
        module: String,
        modulePath: String,
        pluginId: String,
        env: String,
        platform: String
    ): OssConfig = uploadConfigHttpClient.getOssConfig(
        module,
        modulePath,
        pluginId,
        env,
        platform
    )

    // Inside this method `config` is the OssConfig parameter, which shadows the class's
    // CymeraConfig.
    open fun uploadOssObject(
        config: OssConfig,
        objectKey: String,
        fileName: String,
        contentType: String,
        bytes: ByteArray
    ): String = ossFormUploadClient.upload(
        config,
        objectKey,
        fileName,
        contentType,
        bytes
    )

    // Swaps a whole batch in one call and returns the client's result list as is.
    open fun swapObjectV2(
        items: List<SwapObjectRequestItem>
    ): List<SwapObjectResultItem> = swapObjectHttpClient.swapObjectV2(items)

    open fun sendMessageByHttpEvent(
        auth: RealtimeAuthParams,
        message: MessageItem,
        clientType: String,
        clientVersion: String,
        questionContext: SendMessageQuestionContext? = null
    ): MessageItem {
        // This goes through the event client, while sendMessageByHttp below uses the dedicated
        // send-message client.
        return eventHttpClient.executeSendMessage(auth, message, clientType, clientVersion, questionContext)
    }

    // Takes the same parameters as sendMessageByHttpEvent and returns the MessageItem produced by
    // the dedicated send-message client.
    open fun sendMessageByHttp(
        auth: RealtimeAuthParams,
        message: MessageItem,
        clientType: String,
        clientVersion: String,
        questionContext: SendMessageQuestionContext? = null
    ): MessageItem {
        return sendMessageHttpClient.executeSendMessage(auth, message, clientType, clientVersion, questionContext)
    }
}
