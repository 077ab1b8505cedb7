/*
 * Sits between the chat widget and two sources: LocalCacheDataSource holds tokens, user records,
 * unread counts and messages, and RemoteDataSource makes the HTTP calls. Most methods pass
 * straight through to one of them. The real logic is in three places. createOrRestoreUser reuses a
 * stored guest token or a matching in-memory session before it throttles and calls createUser.
 * reportSdkSameDayLoad reports one SDK load per local day and version across the whole process.
 * uploadMediaFile and refreshDownloadFileUrl map a storage host to a bucket name for the swap
 * call. createOrRestoreUser saves the token, and the request provider reads it back, so requests
 * made afterwards carry the new token.
 */
package com.cymera.chatwidget.data

import android.content.Context

import com.cymera.chatwidget.api.ChatMode
import com.cymera.chatwidget.api.LoginInfo
import com.cymera.chatwidget.api.CymeraConfig
import com.cymera.chatwidget.data.local.ConversationStoreNameFactory
import com.cymera.chatwidget.data.local.GuestUserIdGenerator
import com.cymera.chatwidget.data.local.LocalCacheDataSource
import com.cymera.chatwidget.data.local.WebLocalKeys
import com.cymera.chatwidget.data.remote.CommonRequestFactory
import com.cymera.chatwidget.data.remote.CommonRequestRuntimeContext
import com.cymera.chatwidget.data.remote.CreateUserRequestParamsFactory
import com.cymera.chatwidget.data.remote.PluginQueueStatusData
import com.cymera.chatwidget.data.remote.RealtimeAuthParams
import com.cymera.chatwidget.data.remote.RemoteDataSource
import com.cymera.chatwidget.data.remote.SendMessageQuestionContext
import com.cymera.chatwidget.data.remote.SwapObjectRequestItem
import com.cymera.chatwidget.data.remote.SwapObjectResultItem
import com.cymera.chatwidget.data.remote.UploadedResource
import com.cymera.chatwidget.data.remote.UserSession
import com.cymera.chatwidget.data.serialization.CymeraJson
import com.cymera.chatwidget.domain.model.CollectionConfig
import com.cymera.chatwidget.domain.model.DEFAULT_COLLECTION_FIELD_OPTIONS
import com.cymera.chatwidget.domain.model.collectionType
import com.cymera.chatwidget.domain.model.MessageItem
import com.cymera.chatwidget.domain.model.MessageType
import com.cymera.chatwidget.domain.model.WidgetInfo

import java.io.IOException
import java.net.URL
import java.security.NoSuchAlgorithmException
import java.util.Calendar
import java.util.Locale
import java.util.UUID

import kotlin.random.Random

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject

/**
 * This lock and the set below are top-level, so every repository instance in the process shares
 * them. The set is only read or changed while the lock is held.
 */
private val sdkLoadLogMutex = Mutex()
/**
 * Holds "license|day|version" keys for reports that are still in progress. A key is added before
 * the request and removed in a finally block.
 */
private val sdkLoadLogInFlightKeys = mutableSetOf<String>()
private const val CREATE_USER_LAST_TIME_KEY = "create_user_last_time"
/**
 * Minimum gap in milliseconds between createUser calls for one license and user, checked against
 * the stored token date.
 */
private const val CREATE_USER_MIN_INTERVAL_MILLIS = 3_000L
private const val SDK_VERSION_KEY = "ss_p_v"
private const val UPLOAD_MODULE_CHAT = "chat"
private const val UPLOAD_PLATFORM = "pc0"
private const val LOCAL_COMMON_KEY = "cymera_p"
private const val LOCAL_USER_INFO_KEY = "u_i"
/**
 * The value stored under this key is epoch milliseconds as a string, which reportSdkSameDayLoad
 * parses with toLongOrNull.
 */
private const val REPORT_DATE_KEY = "report_date"

/**
 * Hosts that bucketName maps to "v1". Any URL on one of them is eligible for the swap call.
 */
private val V1_BUCKET_DOMAIN_URLS = setOf(
    "assets.chatvendor.example",
    "assets-cdn.chatvendor.example",
    "media-one-region.storage.example",
    "media-one-accelerate.storage.example",
    "static-cdn.chatvendor.example",
    "assets-cdn.chatvendor-cn.example",
    "assets.chatvendor-cn.example",
)

/**
 * Hosts that bucketName maps to "v2". A host in neither set gets "" and skips the swap.
 */
private val V2_BUCKET_DOMAIN_URLS = setOf(
    "static.chatvendor.example",
    "media-two-region.storage.example",
    "media-two-accelerate.storage.example",
    "static.chatvendor-cn.example",
)

/**
 * Falls back to DEFAULT_COLLECTION_FIELD_OPTIONS when no options are configured. A field counts as
 * required only if `required` parses to 1.0, so "1" and "1.0" match, while "true" or "" do not.
 */
private fun CollectionConfig.recordRequiredKeys(): List<String> {
    val options = field_options.ifEmpty { DEFAULT_COLLECTION_FIELD_OPTIONS }
    return options
        .filter { it.required.toDoubleOrNull() == 1.0 }
        .map { it.key }
}

/**
 * Year and day-of-year in the default time zone, without padding; day 45 gives "<year>-45". Two
 * timestamps get the same key only when they fall on the same local calendar day.
 */
private fun localDayKey(timestamp: Long): String {
    val calendar = Calendar.getInstance().apply { timeInMillis = timestamp }
    return "${calendar.get(Calendar.YEAR)}-${calendar.get(Calendar.DAY_OF_YEAR)}"
}

/**
 * Rewrites one accelerate host to the plain asset host, then forces https, so the result can match
 * a bucket host set.
 */
private fun String.toUploadSwapUrl(): String =
    replace("media-one-accelerate.storage.example", "assets.chatvendor.example")
        .replace("http://", "https://")

/**
 * java.net.URL throws MalformedURLException, an IOException, on an unparsable string. `path` keeps
 * its leading "/", which callers strip before using it as an object key.
 */
private fun String.toSwapUrlData(): SwapUrlData {
    val url = URL(this)
    return SwapUrlData(domain = url.host, path = url.path)
}

private fun bucketName(domain: String) = when (domain) {
    in V1_BUCKET_DOMAIN_URLS -> "v1"
    in V2_BUCKET_DOMAIN_URLS -> "v2"
    else -> ""
}

/**
 * The function parameters supply the clock, random numbers, sleeping, the user-agent and the
 * locale. createOrRestoreUser and reportSdkSameDayLoad read them instead of calling system APIs
 * directly. randomInt defaults to the range 1 to 1_000_000 inclusive.
 */
class DefaultCymeraRepository(
    private val config: CymeraConfig,
    private val localCache: LocalCacheDataSource,
    private val remote: RemoteDataSource,
    private val currentTimeMillis: () -> Long = { System.currentTimeMillis() },
    private val randomInt: () -> Int = { Random.nextInt(1, 1_000_001) },
    private val sleepMillis: (Long) -> Unit = { Thread.sleep(it) },
    private val ua: () -> String = { "android" },
    private val localeLanguage: () -> String = { Locale.getDefault().toLanguageTag() },
    private val sdkVersion: String = "1.0.0"
) : CymeraRepository {
    // Builds the local cache from the Android context, then chains to the constructor below.
    constructor(context: Context, config: CymeraConfig) : this(config, LocalCacheDataSource(context))

    // The token lookup uses readLoginUserId at request time, so requests follow whoever is logged
    // in now. The request time comes from System.currentTimeMillis, not the injected clock.
    constructor(config: CymeraConfig, localCache: LocalCacheDataSource) : this(
        config,
        localCache,
        RemoteDataSource(
            config = config,
            commonRequestFactoryProvider = {
                // provider 每次调用时都读取最新缓存的 token / projectId 拼接公共请求参数。
                CommonRequestFactory(
                    config = config,
                    context = CommonRequestRuntimeContext(
                        token = localCache.readToken(config.license, localCache.readLoginUserId()),
                        projectId = localCache.readProjectId(config.license),
                        requestTimeMillis = System.currentTimeMillis()
                    )
                )
            }
        )
    )

    // With license "abc", a guest gets "cymera_p_abc_u_i" and user "42" gets
    // "cymera_p_abc_42_u_i".
    private fun userInfoKey(): String {
        // Read on every call, so a login or logout after construction changes which record is
        // used.
        val chatUserId = localCache.readLoginUserId()
        return if (chatUserId.isEmpty()) {
            "${LOCAL_COMMON_KEY}_${config.license}_$LOCAL_USER_INFO_KEY"
        } else {
            "${LOCAL_COMMON_KEY}_${config.license}_${chatUserId}_$LOCAL_USER_INFO_KEY"
        }
    }
    // 最近一次创建用户的请求参数与会话，参数未变化时复用。
    private var tokenPad = TokenPad()

    override suspend fun loadWidgetInfo(): WidgetInfo {
        // Errors from the remote call propagate, and nothing is cached in that case.
        val widgetInfo = remote.loadWidgetInfo()
        // An empty project_id leaves any earlier cached id in place. The request provider reads
        // this id on each later request.
        if (widgetInfo.project_id.isNotEmpty()) {
            // project_id 非空时写入本地缓存。
            localCache.saveProjectId(config.license, widgetInfo.project_id)
        }
        return widgetInfo
    }

    // Delegates the decision to the remote source.
    internal fun canReportSdkSameDayLoad(): Boolean = remote.canReportSdkSameDayLoad()

    internal suspend fun reportSdkSameDayLoad() {
        val now = currentTimeMillis()
        // An empty user id is passed, so the report record is shared by guests and logged-in users
        // of the same license.
        val key = WebLocalKeys.userInfoKey(config.license, "")
        // 进程内先占用同一 key，防止同日同版本重复上报；上报结束后释放。
        val inFlightKey = "${config.license}|${localDayKey(now)}|$sdkVersion"
        // The cache check and the in-flight claim happen under one lock, so two concurrent callers
        // cannot both see "not reported" and both send. The && pair binds before ||: the report is
        // skipped if today's date and this version are both cached, or if the same key is already
        // in flight.
        val shouldReport = sdkLoadLogMutex.withLock {
            // 本地缓存上报日不是今天或版本号变化，且没有进行中的同 key 上报时才请求后端。
            val cachedReport = localCache.readUserRecordInfo(key)
            val reportDate = cachedReport[REPORT_DATE_KEY]?.jsonPrimitive?.contentOrNull?.toLongOrNull()
            val reportVersion = cachedReport[SDK_VERSION_KEY]?.jsonPrimitive?.contentOrNull
            if (reportDate != null && localDayKey(reportDate) == localDayKey(now) &&
                reportVersion == sdkVersion || sdkLoadLogInFlightKeys.contains(inFlightKey)
            ) {
                false
            } else {
                // Claims the key. The finally block below always releases it, even when the
                // request throws.
                sdkLoadLogInFlightKeys.add(inFlightKey)
                true
            }
        }
        if (!shouldReport) return

        try {
            // The timestamp is sent as a decimal string of epoch milliseconds.
            val reported = remote.reportSdkSameDayLoad(now.toString(), sdkVersion)
            // The report is saved only after a successful report. A false result or an exception
            // leaves the cache untouched, so a later call tries again once the in-flight key is
            // gone.
            if (reported) {
                sdkLoadLogMutex.withLock {
                    // 保存 report_date / ss_p_v 时不覆盖更新的记录，避免延迟返回覆盖较新的上报。
                    localCache.saveSdkLoadReportIfNotNewer(key, now, sdkVersion)
                }
            }
        } finally {
            // Releases the claim so another report for the same day and version can run if this
            // one did not persist.
            sdkLoadLogMutex.withLock {
                sdkLoadLogInFlightKeys.remove(inFlightKey)
            }
        }
    }

    /** 缓存登录信息。 */
    override fun saveLoginInfo(info: LoginInfo) {
        // Passes straight to the cache. userInfoKey and the token lookups later read the login
        // user id from there.
        localCache.saveLoginInfo(info)
    }

    /** 保存预聊天表单采集记录。 */
    fun saveCollectionRecord(info: Map<String, Any?>, area: String) {
        // A LinkedHashMap keeps the caller's field order. A non-empty area is added last and
        // replaces any "area" key already in info; an empty area keeps info's own value.
        val data = LinkedHashMap<String, Any?>().apply {
            putAll(info)
            if (area.isNotEmpty()) put("area", area)
        }
        // Stored under the current user's record key, nested as {"info": data}, with isPopup set
        // to "1".
        localCache.saveUserRecordInfo(
            key = userInfoKey(),
            info = mapOf("info" to data),
            isPopup = "1"
        )
    }

    /** 判断当前登录/访客用户是否已经填写过采集资料。 */
    fun hasCollectionRecord(widgetInfo: WidgetInfo): Boolean {
        // collectionType() decides the form: "offline" checks the offline survey's fields, and any
        // other value checks the pre-chat collection fields.
        val collection = if (widgetInfo.collectionType() == "offline") {
            widgetInfo.offline_survey
        } else {
            widgetInfo.collect_information
        }
        val requiredKeys = collection.recordRequiredKeys()
        // collect_switch is passed through as `enable`, and the cache decides how a disabled
        // switch affects the answer.
        return localCache.checkHasRecordInfo(
            key = userInfoKey(),
            requiredKeys = requiredKeys,
            enable = collection.collect_switch
        )
    }

    /** 保存未读消息数。 */
    fun saveUnreadCount(count: Int) {
        // Counts are kept per license, not per user.
        localCache.saveUnreadCount(config.license, count)
    }

    fun readUnreadCount(): Int = localCache.readUnreadCount(config.license)

    /** 创建本地文本消息。 */
    override fun createLocalTextMessage(text: String): MessageItem = createLocalMessage(MessageType.Text.value, text)

    /** 查询插件排队状态。 */
    override fun pluginQueueStatus(chatUserId: String): PluginQueueStatusData = remote.pluginQueueStatus(chatUserId)

    /** 创建预聊天表单本地消息，`msgType=19`。 */
    fun createLocalCollectionMessage(message: String): MessageItem {
        // Same temp-id scheme as the other local messages, only the message type differs.
        return createLocalMessage(MessageType.Collection.value, message)
    }

    // The message body is the JSON string {"text","postback","btn_type"}, sent as a Postback
    // message with no subtype.
    fun createLocalPostbackMessage(
        text: String,
        postback: String,
        btnType: String
    ): MessageItem {
        val message = buildJsonObject {
            put("text", text)
            put("postback", postback)
            put("btn_type", btnType)
        }
        return createLocalMessage(
            msgType = MessageType.Postback.value,
            message = CymeraJson.instance.encodeToString(JsonObject.serializer(), message)
        )
    }

    // Like createLocalPostbackMessage but without btn_type.
    fun createLocalQuickReplyPostbackMessage(
        text: String,
        postback: String
    ): MessageItem {
        val message = buildJsonObject {
            put("text", text)
            put("postback", postback)
        }
        return createLocalMessage(
            msgType = MessageType.Postback.value,
            message = CymeraJson.instance.encodeToString(JsonObject.serializer(), message)
        )
    }

    // Same two-field body as the quick-reply variant. The only difference is the "promotionalCard"
    // subtype stored in `type`.
    fun createLocalPromotionalCardPostbackMessage(
        text: String,
        postback: String
    ): MessageItem {
        val message = buildJsonObject {
            put("text", text)
            put("postback", postback)
        }
        return createLocalMessage(
            msgType = MessageType.Postback.value,
            message = CymeraJson.instance.encodeToString(JsonObject.serializer(), message),
            type = "promotionalCard"
        )
    }

    // The body nests the question, for example
    // {"type":"postback","data":{"id":"q1","question":"..."}}, and uses the AiReply message type.
    fun createLocalAiReplyPostbackMessage(questionId: String, question: String): MessageItem {
        val message = buildJsonObject {
            put("type", "postback")
            putJsonObject("data") {
                put("id", questionId)
                put("question", question)
            }
        }
        return createLocalMessage(
            msgType = MessageType.AiReply.value,
            message = CymeraJson.instance.encodeToString(JsonObject.serializer(), message)
        )
    }

    // The tempId comes from the caller and becomes id, mid and tempId, so the upload result can be
    // matched back to this message.
    fun createLocalUploadMessage(
        msgType: String,
        message: String,
        tempId: String,
        clientMessageId: String
    ): MessageItem {
        // 以传入的 tempId 创建上传中的本地临时消息。
        return MessageItem(
            id = tempId,
            send_type = "1",
            msg_type = msgType,
            message = message,
            mid = tempId,
            created_time = System.currentTimeMillis(),
            tempId = tempId,
            c_m_id = clientMessageId
        )
    }

    // The tempId "temp_<millis>_<uuid>" fills id, mid and tempId alike. c_m_id gets a second,
    // independent UUID. send_type is always "1". created_time reads the clock again, so it can
    // differ slightly from the millis inside tempId.
    private fun createLocalMessage(msgType: String, message: String, type: String = ""): MessageItem {
        val tempId = "temp_${System.currentTimeMillis()}_${UUID.randomUUID()}"
        return MessageItem(
            id = tempId,
            send_type = "1",
            msg_type = msgType,
            message = message,
            mid = tempId,
            created_time = System.currentTimeMillis(),
            tempId = tempId,
            c_m_id = UUID.randomUUID().toString(),
            type = type
        )
    }

    /** 按当前会话 token 绑定对应的本地消息库。 */
    fun bindMessageSession(loginInfo: LoginInfo?, session: UserSession) {
        // A null login or an empty user_id both count as a guest.
        val chatUserId = loginInfo?.user_id?.takeIf { it.isNotEmpty() }.orEmpty()
        val userType = if (chatUserId.isEmpty()) "guest" else "user"
        // A logged-in user's store name ignores the token. A guest's store name gets "_<token>"
        // appended when the token is non-empty, so a new guest token opens a separate store.
        val storeName = ConversationStoreNameFactory.create(
            pluginId = config.license,
            userId = chatUserId,
            userType = userType,
            token = session.token
        )
        // Demo mode is derived from config on every bind.
        localCache.bindMessageStore(storeName, isDemoMode = config.setting.mode == ChatMode.Demo.value)
    }

    // Same naming as bindMessageSession, but the token comes from the local cache. Before any
    // token is saved, a guest binds to the base name without a suffix. migrateUnboundMessages is
    // forwarded as migrateMemory.
    fun bindMessageSessionFromLocal(loginInfo: LoginInfo?, migrateUnboundMessages: Boolean = false) {
        val chatUserId = loginInfo?.user_id?.takeIf { it.isNotEmpty() }.orEmpty()
        val userType = if (chatUserId.isEmpty()) "guest" else "user"
        val token = localCache.readToken(config.license, chatUserId)
        val storeName = ConversationStoreNameFactory.create(
            pluginId = config.license,
            userId = chatUserId,
            userType = userType,
            token = token
        )
        localCache.bindMessageStore(
            storeName,
            isDemoMode = config.setting.mode == ChatMode.Demo.value,
            migrateMemory = migrateUnboundMessages
        )
    }

    // Writes to whichever store was bound last, so one of the bind methods should run first.
    fun saveLocalMessage(message: MessageItem) {
        localCache.saveMessage(message)
    }

    // The cache decides which messages count as recovered, using failCreatedTime.
    fun readRecoveredMessages(failCreatedTime: Long): List<MessageItem> {
        return localCache.readRecoveredMessages(failCreatedTime)
    }

    // Reads from the currently bound store.
    fun readLocalMessages(): List<MessageItem> {
        return localCache.readMessages()
    }

    // An empty sequenceId is passed through unchanged.
    fun readMessageByHttpEvent(auth: RealtimeAuthParams, sequenceId: String = "") {
        remote.readMessageByHttpEvent(auth, sequenceId)
    }

    // Defaults to the flow id from config when the caller gives none.
    fun openFrameByHttpEvent(auth: RealtimeAuthParams, flowId: String = config.setting.flowId) {
        remote.openFrameByHttpEvent(auth, flowId)
    }

    // Delegates the human-service request to the remote source.
    fun humanServiceByHttpEvent(auth: RealtimeAuthParams) {
        remote.humanServiceByHttpEvent(auth)
    }

    // Delegates the stream-stop request for the given sequence id.
    fun streamStopByHttpEvent(auth: RealtimeAuthParams, sequenceId: String) {
        remote.streamStopByHttpEvent(auth, sequenceId)
    }

    // Passes every argument to the remote source in the same order.
    fun likeMessageByHttpEvent(
        auth: RealtimeAuthParams,
        sequenceId: String,
        flowId: String,
        likeResult: String,
        postback: String,
        clientMessageId: String,
        clientType: String,
        clientVersion: String
    ) {
        remote.likeMessageByHttpEvent(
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

    // Returns the remote source's Int? result unchanged.
    fun evalutionMessageByHttpEvent(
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
    ): Int? = remote.evalutionMessageByHttpEvent(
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

    // Returns null when the cache returns null for this tempId.
    fun retryLocalMessage(tempId: String, retryCreatedTime: Long): MessageItem? {
        return localCache.retryMessage(tempId, retryCreatedTime)
    }

    // The merge is done by the cache, and its result, possibly null, is returned as is.
    fun mergeVisitorEcho(message: MessageItem): MessageItem? {
        return localCache.mergeVisitorEcho(message)
    }

    /** 创建或复用访客会话，包含 token 复用与创建用户的间隔控制。 */
    fun createOrRestoreUser(
        loginInfo: LoginInfo?,
        sourceUrl: String,
        userInfo: Map<String, Any?>
    ): UserSession {
        // Both the token and the record key are scoped by license plus this id. A guest uses "".
        val chatUserId = loginInfo?.user_id?.takeIf { it.isNotEmpty() }.orEmpty()
        val userInfoKey = WebLocalKeys.userInfoKey(config.license, chatUserId)
        val existingToken = localCache.readToken(config.license, chatUserId)

        // A guest with a stored token never reaches the network. The chat_user_id comes from the
        // cached record, or "" if it is missing.
        if (chatUserId.isEmpty() && existingToken.isNotEmpty()) {
            // 访客已有 token 时直接复用，app_token 固定为 "0"。
            val cached = localCache.readUserRecordInfo(userInfoKey)
                .get("chat_user_id")?.jsonPrimitive?.content.orEmpty()
            return UserSession(token = existingToken, is_new_user = "0", chat_user_id = cached, app_token = "0")
        }

        // 访客 guestId 仅在创建参数需要时才读取或生成。
        val guestIdGenerator = GuestUserIdGenerator(localCache, currentTimeMillis, randomInt)
        // app_token is always "" here. paramsJson from the result is what the in-memory reuse
        // check compares.
        val params = CreateUserRequestParamsFactory(
            config = config,
            guestIdProvider = { guestIdGenerator.getOrCreate(config.license, sourceUrl, ua()) },
            localeProvider = localeLanguage
        ).create(loginInfo, sourceUrl, app_token = "", ua = ua(), userInfo = userInfo)
        // Only logged-in users can get here with a non-empty stored token, because guests with one
        // returned above. The cached session is reused only when the parameters are identical and
        // both tokens exist; otherwise the code falls through to create a new one.
        if (params.paramsJson == tokenPad.paramsJson && tokenPad.token.isNotEmpty() && existingToken.isNotEmpty()) {
            // 参数未变化时直接复用内存 token，避免重复创建用户。
            tokenPad.session?.let { return it }
        }

        val now = currentTimeMillis()
        // A missing or unparsable date becomes 0, which skips the wait.
        val last = localCache.readTokenDate(config.license, chatUserId).toLongOrNull() ?: 0L
        // A clock moved backwards gives a negative difference, which is clamped to 0, so no sleep
        // happens.
        val diff = (now - last).coerceAtLeast(0L)
        // For example, last = 10_000 and now = 11_200 give diff = 1_200, so sleepMillis(1_200)
        // runs. With diff = 3_500, no sleep happens. sleepMillis blocks the calling thread.
        if (last != 0L && diff <= CREATE_USER_MIN_INTERVAL_MILLIS) {
            // 距上次创建用户不超过 3 秒时，先等待 diff 毫秒再创建。
            sleepMillis(diff)
        }

        // An exception here leaves tokenPad and every cached value unchanged.
        val session = remote.createUser(params)
        // Replaces the whole holder, so the next call compares against these exact parameters.
        tokenPad = TokenPad(paramsJson = params.paramsJson, token = session.token, session = session)
        localCache.saveToken(config.license, chatUserId, session.token)
        // The clock is read again after the request. This later time is what the next call's
        // throttle compares against.
        localCache.saveTokenDate(config.license, chatUserId, currentTimeMillis().toString())
        localCache.saveUserRecordInfo(userInfoKey, mapOf("chat_user_id" to session.chat_user_id))
        // is_new_user "1" clears the cached new-user flag for this license and user.
        if (session.is_new_user == "1") {
            localCache.removeNewUser(config.license, chatUserId)
        }
        // Guest creations also record their time under the shared guest record key.
        if (params.userType != "user") {
            // 非登录用户记录最近一次创建用户的时间。
            localCache.saveUserRecordInfo(
                WebLocalKeys.userInfoKey(config.license, ""),
                mapOf(CREATE_USER_LAST_TIME_KEY to currentTimeMillis().toString())
            )
        }
        return session
    }

    // Declared for Java callers. URL parsing, the upload and the MD5-free swap path can all raise
    // IOException.
    @Throws(IOException::class, NoSuchAlgorithmException::class)
    fun uploadMediaFile(
        msgType: String,
        tempId: String,
        fileName: String,
        contentType: String,
        bytes: ByteArray,
        timestamp: Long
    ): UploadedResource {
        // 上传到 OSS 后用 bucket 转换接口换取发送地址和下载地址，未取到时回退为直传地址。
        val ossConfig = remote.getOssConfig(
            module = UPLOAD_MODULE_CHAT,
            modulePath = "plugin/${config.license}/$msgType",
            pluginId = config.license,
            env = config.setting.mode,
            platform = UPLOAD_PLATFORM
        )
        // For example, path "p/" with timestamp 1700 and "a.png" gives "p/1700/a.png". The path
        // value is used exactly as the server returns it.
        val key = "${ossConfig.path}$timestamp/$fileName"
        val directUrl = remote.uploadOssObject(
            config = ossConfig,
            objectKey = key,
            fileName = fileName,
            contentType = contentType,
            bytes = bytes
        ).toUploadSwapUrl()
        // A host in neither bucket set gives an empty bucket, so no swap is requested.
        val directData = directUrl.toSwapUrlData()
        val bucket = bucketName(directData.domain)
        val swapResult = if (bucket.isNotEmpty()) {
            // Only the result whose id equals tempId is used. Any other or missing item counts as
            // no result.
            remote.swapObjectV2(
                listOf(
                    SwapObjectRequestItem(
                        id = tempId,
                        bucket = bucket,
                        objectKey = directData.path.removePrefix("/")
                    )
                )
            ).firstOrNull { it.id == tempId }
        } else {
            null
        }
        // Each URL falls back to the direct upload URL on its own when the swap field is null or
        // empty.
        return UploadedResource(
            sendUrl = swapResult?.send_url?.takeIf { it.isNotEmpty() } ?: directUrl,
            displayUrl = swapResult?.url?.takeIf { it.isNotEmpty() } ?: directUrl
        )
    }

    // Returns null for hosts outside both bucket sets, or when no result id matches reportId. A
    // malformed fileUrl throws.
    fun refreshDownloadFileUrl(reportId: String, fileUrl: String): SwapObjectResultItem? {
        val swapData = fileUrl.toSwapUrlData()
        val bucket = bucketName(swapData.domain)
        if (bucket.isEmpty()) return null
        return remote.swapObjectV2(
            listOf(
                SwapObjectRequestItem(
                    id = reportId,
                    bucket = bucket,
                    objectKey = swapData.path.removePrefix("/")
                )
            )
        ).firstOrNull { it.id == reportId }
    }

    /** 触发服务端的用户场景。 */
    fun userTrigger(
        auth: RealtimeAuthParams,
        flowId: String,
        data: String,
        isNewUser: String
    ) {
        // Delegates the flow trigger with the isNewUser flag passed as given.
        remote.userTrigger(auth, flowId, data, isNewUser)
    }

    /** 营销卡片留邮箱后更新访客信息，并把邮箱写入本地采集记录。 */
    fun updateUserInfoByPromotionalCard(auth: RealtimeAuthParams, email: String, flowId: String) {
        // If the remote call throws, the email is not saved locally.
        remote.updateUserInfoByPromotionalCard(auth, email, flowId)
        // Saved as {"info":{"email":...}} under the current user's record key.
        localCache.saveUserRecordInfo(userInfoKey(), mapOf("info" to mapOf("email" to email)))
    }

    // sequenceId defaults to "", and the remote source interprets it.
    fun unreadMsgList(
        auth: RealtimeAuthParams,
        directionType: String,
        sequenceId: String = ""
    ): List<MessageItem> = remote.unreadMsgList(auth, directionType, sequenceId)

    // All paging arguments go to the remote source unchanged.
    fun recentMsgList(
        auth: RealtimeAuthParams,
        senderType: Int,
        limit: Int,
        directionType: String,
        sequenceId: String = ""
    ): List<MessageItem> = remote.recentMsgList(auth, senderType, limit, directionType, sequenceId)

    // Returns the MessageItem produced by the remote source. questionContext is optional.
    fun sendMessageByHttp(
        auth: RealtimeAuthParams,
        message: MessageItem,
        clientType: String,
        clientVersion: String,
        questionContext: SendMessageQuestionContext? = null
    ): MessageItem = remote.sendMessageByHttp(
        auth = auth,
        message = message,
        clientType = clientType,
        clientVersion = clientVersion,
        questionContext = questionContext
    )

    // Same arguments and return type as sendMessageByHttp, but routed to the remote event
    // endpoint.
    fun sendMessageByHttpEvent(
        auth: RealtimeAuthParams,
        message: MessageItem,
        clientType: String,
        clientVersion: String,
        questionContext: SendMessageQuestionContext? = null
    ): MessageItem = remote.sendMessageByHttpEvent(
        auth = auth,
        message = message,
        clientType = clientType,
        clientVersion = clientVersion,
        questionContext = questionContext
    )
}
