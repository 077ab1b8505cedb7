/*
 * Runs one chat widget. Every UI change goes through a single MutableStateFlow, and callbacks
 * report the same events to the host. start() loads widget info, then startSession() restores the
 * local store, creates or restores the user, reads history and opens the transport the widget info
 * picks: socket, SSE or polling. send() and transmit() wait for the start and session jobs, then
 * post over the joined socket or HTTP. Echoes and pushed messages meet in mergeVisitorEcho() and
 * appendIncomingMessage(). session, auth, socket and sse are shared and are replaced together when
 * the user changes.
 */
package com.cymera.chatwidget.core

import android.content.Context
import android.util.Log
import com.cymera.chatwidget.api.ChatMode
import com.cymera.chatwidget.api.CymeraConfig
import com.cymera.chatwidget.api.LoginInfo
import com.cymera.chatwidget.bridge.CallbackRegistry
import com.cymera.chatwidget.data.DefaultCymeraRepository
import com.cymera.chatwidget.data.remote.ChatMsgReceiveMessageEventParser
import com.cymera.chatwidget.data.remote.ChatMsgReceiveNoticeEvent
import com.cymera.chatwidget.data.remote.ChatMsgReceiveNoticeEventParser
import com.cymera.chatwidget.data.remote.EndpointResolver
import com.cymera.chatwidget.data.remote.RealtimeAuthParams
import com.cymera.chatwidget.data.remote.RealtimeHttpClient
import com.cymera.chatwidget.data.remote.RealtimeMode
import com.cymera.chatwidget.data.remote.SendMessageQuestionContext
import com.cymera.chatwidget.data.remote.SseDataSource
import com.cymera.chatwidget.data.remote.SseDownstreamEnvelope
import com.cymera.chatwidget.data.remote.UserSession
import com.cymera.chatwidget.data.remote.parseSseDownstreamEnvelope
import com.cymera.chatwidget.data.remote.realtimeMode
import com.cymera.chatwidget.data.socket.SocketDataSource
import com.cymera.chatwidget.domain.model.MessageItem
import com.cymera.chatwidget.domain.model.MessageSendQueue
import com.cymera.chatwidget.domain.model.WidgetInfo
import com.cymera.chatwidget.domain.model.channelList
import com.cymera.chatwidget.domain.model.customEntryPopup
import com.cymera.chatwidget.domain.model.isFailedMessage
import com.cymera.chatwidget.domain.model.isPopupPreviewMessage
import com.cymera.chatwidget.domain.model.mergeVisitorEchoMessage
import com.cymera.chatwidget.domain.model.recoverFailedLocalMessages
import com.cymera.chatwidget.domain.model.sendMessageByMode
import com.cymera.chatwidget.domain.model.sortMessageList
import com.cymera.chatwidget.i18n.ChatI18n
import java.util.Collections
import java.util.UUID
import kotlin.concurrent.thread
import kotlin.jvm.internal.Ref
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.flow.updateAndGet
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import okhttp3.HttpUrl.Companion.toHttpUrl
import android.net.Uri
import com.cymera.chatwidget.domain.model.LocalUploadTask
import com.cymera.chatwidget.domain.model.PastePreviewState
import com.cymera.chatwidget.domain.model.SendAssetsItem
import com.cymera.chatwidget.domain.model.collectionSubmitState
import com.cymera.chatwidget.domain.model.collectionType
import com.cymera.chatwidget.domain.model.enabledCollect
import com.cymera.chatwidget.domain.model.requiredCollect
import com.cymera.chatwidget.domain.model.retrySendMessageItem
import com.cymera.chatwidget.ui.ChatUploadAction
import com.cymera.chatwidget.ui.templateEvalutionState
import com.cymera.chatwidget.ui.uploadChatSelection

/** Origins that always open the chat view instead of the home page. */
private val FORCE_CHAT_VIEW_ORIGINS = setOf(
    "IconPopup",
    "setDemoData",
    "message_chatOpen",
    "beforePostMessage_enabledCollect",
    "beforePostMessage_requiredCollect",
    "beforeRetrySendMessage_enabledCollect",
    "beforeRetrySendMessage_requiredCollect",
    "beforeSendPasteFile_enabledCollect",
    "collectionFromBtn"
)

/**
 * Serializes a collection submission to a JSON object string, converting each value with
 * toCollectionJsonElement; submitCollection sends the result as the collection message's content.
 */
internal fun collectionMessageContent(payload: Map<String, Any?>): String {
    return buildJsonObject {
        payload.forEach { (key, value) ->
            put(key, value.toCollectionJsonElement())
        }
    }.toString()
}

/**
 * Maps a value to JSON recursively: maps become objects, iterables and arrays become arrays, and
 * any other type becomes a string primitive of its toString().
 */
private fun Any?.toCollectionJsonElement(): JsonElement {
    return when (this) {
        // A null value becomes an empty string rather than JSON null, so a missing value is sent
        // as "".
        null -> JsonPrimitive("")
        is JsonElement -> this
        is Boolean -> JsonPrimitive(this)
        is Number -> JsonPrimitive(this)
        is Map<*, *> -> buildJsonObject {
            forEach { (childKey, childValue) ->
                if (childKey != null) {
                    // Map entries whose key is null are dropped; any other key is stringified, so
                    // a key of 1 becomes "1".
                    put(childKey.toString(), childValue.toCollectionJsonElement())
                }
            }
        }
        is Iterable<*> -> buildJsonArray {
            forEach { childValue -> add(childValue.toCollectionJsonElement()) }
        }
        is Array<*> -> buildJsonArray {
            forEach { childValue -> add(childValue.toCollectionJsonElement()) }
        }
        else -> JsonPrimitive(toString())
    }
}

/**
 * Payload of the onReceiveMessage callback: only the mid, message type and text.
 */
internal fun MessageItem.toReceivePayload(): Map<String, Any?> {
    return mapOf(
        "mid" to mid,
        "msg_type" to msg_type,
        "message" to message
    )
}

/**
 * Payload of the onSendMessage callback.
 */
internal fun MessageItem.toSendMessagePayload(): Map<String, Any?> {
    return buildMap {
        put("mid", mid)
        put("msg_type", msg_type)
        put("message", message)
        put("c_m_id", c_m_id)
        // The type key appears only when the message has a non-empty type.
        if (type.isNotEmpty()) {
            put("type", type)
        }
    }
}

/**
 * A full snapshot of a message as a callback map; values go out exactly as the fields hold them,
 * with no conversion.
 */
internal fun MessageItem.toCallbackPayload(): Map<String, Any?> {
    return mapOf(
        "id" to id,
        "send_type" to send_type,
        "msg_type" to msg_type,
        "message" to message,
        "mid" to mid,
        "created_time" to created_time,
        "chat_user_id" to chat_user_id,
        "sender_avatar" to sender_avatar,
        "sender_name" to sender_name,
        "tempId" to tempId,
        "status" to status,
        "is_withdraw" to is_withdraw,
        "isRead" to isRead,
        "is_stream" to is_stream,
        "is_stop" to is_stop,
        "c_m_id" to c_m_id,
        "like_result" to like_result,
        "quote_chat" to quote_chat
    )
}

/**
 * The launcher line page can open only for a column-integrated widget with no sidebar, a closed
 * window, a visible icon, a mode other than Demo or ExclusiveLink, and a non-empty QR code.
 */
internal fun CymeraUiState.canOpenLauncherLinePage(): Boolean {
    return widgetInfo.integration_type == "column" &&
        !widgetInfo.sidebar.show &&
        !isChatOpen &&
        !config.setting.hideIcon &&
        config.setting.mode != ChatMode.Demo.value &&
        config.setting.mode != ChatMode.ExclusiveLink.value &&
        widgetInfo.show_line_config.qr_code.isNotEmpty()
}

/**
 * Demo mode opens on the home page only when the widget info enables it; start() uses this check
 * in place of openChatView.
 */
internal fun CymeraUiState.opensDemoHomePage(): Boolean {
    return config.setting.mode == ChatMode.Demo.value &&
        widgetInfo.home_page.enabled
}

/**
 * Flattens a map to a JSON object of strings and booleans: numbers and any other values are
 * stringified, and null becomes "". Example: {age=30, vip=true, tag=null} gives
 * {"age":"30","vip":true,"tag":""}.
 */
internal fun Map<String, Any?>.toRuntimeJsonString(): String {
    return buildJsonObject {
        forEach { (key, value) ->
            when (value) {
                is Boolean -> put(key, value)
                is Number -> put(key, value.toString())
                null -> put(key, "")
                else -> put(key, value.toString())
            }
        }
    }.toString()
}

/**
 * A forced origin or a disabled home page opens the chat view. Any other origin, such as
 * "exclusiveLink" or "openCustomEntry", opens Home while the home page is enabled.
 */
internal fun CymeraUiState.openChatView(originType: String): ChatView {
    return if (originType in FORCE_CHAT_VIEW_ORIGINS || widgetInfo.home_page.enabled.not()) {
        ChatView.Chat
    } else {
        ChatView.Home
    }
}

/**
 * Log tag shared by this class and the extension functions in this package.
 */
internal const val TAG = "CymeraChat"
/**
 * Client type and version passed with HTTP and socket sends, likes and evaluations.
 */
internal const val CLIENT_TYPE = "pc0"
internal const val CLIENT_VERSION = "2.0.0"
/**
 * Wait before a socket or SSE reconnect.
 */
private const val RECONNECT_DELAY_MILLIS = 3_000L

// Replaces the entries with the same id and keeps the list sorted; a withdrawn copy replaces the
// earlier one.
private fun List<MessageItem>.upsert(items: List<MessageItem>): List<MessageItem> {
    // Example: the list holds ids a and b, and items holds a newer b. The old b is filtered out,
    // the new b is appended, and sortMessageList orders the result.
    val ids = items.map { it.id }.toSet()
    return sortMessageList(filterNot { it.id in ids } + items)
}

/**
 * One widget instance: its state, session, message store and live transport. Only api.CymeraChat builds it.
 * Repository calls block, so they run on the IO dispatcher; state changes and callbacks happen on
 * the main thread.
 */
class CymeraRuntime internal constructor(
    private val context: Context,
    config: CymeraConfig,
    private val notificationController: ChatNotificationController = NoopChatNotificationController,
    private val soundController: ChatSoundNoticeController = NoopChatSoundNoticeController
) {
    /**
     * SupervisorJob keeps one failed child from cancelling the rest. Main is the default
     * dispatcher, so state updates and callback emits run on the main thread unless a block
     * switches to IO.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    /**
     * All UI state lives here. Each change goes through update or updateAndGet, so concurrent
     * writers do not lose each other's fields.
     */
    private val _state = MutableStateFlow(CymeraUiState(config))
    val state: StateFlow<CymeraUiState> = _state.asStateFlow()
    val config: CymeraConfig get() = state.value.config
    val callbacks = CallbackRegistry()
    /**
     * Repository used by this class and by the extension functions in this package; most of its
     * calls here are wrapped in Dispatchers.IO.
     */
    internal val repository = DefaultCymeraRepository(context, config)

    @Volatile
    internal var hasSocketConnection = false

    /**
     * session and auth are null until startSession creates the user, and again while changeUser
     * restarts it. Code that needs auth returns early while it is null.
     */
    private var session: UserSession? = null
    private var auth: RealtimeAuthParams? = null
    private var socket: SocketDataSource? = null
    /**
     * Set from widget info in start(); Socket until then.
     */
    private var realtimeMode = RealtimeMode.Socket
    /**
     * Sends not yet acknowledged. Its retry support comes from the widget info in start(), and it
     * is cleared on a user change.
     */
    private val sendQueue = MessageSendQueue(false)
    /**
     * Launcher bounds by caller key; registering the same key again replaces its bounds.
     */
    private val sidebarHeightTargets = mutableMapOf<String, LauncherHeightTargetBounds>()
    /**
     * startJob covers all of start(), and sessionJob points at the latest startSession job.
     * transmit joins both, so no send runs before a session exists.
     */
    private var startJob: Job? = null
    private var sessionJob: Job? = null
    // Login info to cache before the next session is created.
    private var loginInfoToSave: LoginInfo? = null
    // No code shows where question branches come from; empty branches are left out of the payload.
    private val questionContext = SendMessageQuestionContext(JsonArray(emptyList()), "")

    /**
     * Demo mode skips session, history and transport in start(), and transmit gets its route with
     * isDemo set.
     */
    private val isDemo: Boolean get() = config.setting.mode == ChatMode.Demo.value

    /** Widget info, session, history and live transport; onReady comes last, also when a step failed. */
    internal fun start() {
        // Language setup comes first, so toasts and texts raised during the start are localized.
        ChatI18n.configure(context)
        // The loading flag stays true until widget info has loaded or fallen back.
        _state.update { it.copy(isWidgetInfoLoading = true) }
        startJob = scope.launch {
            // A failed load falls back to a default WidgetInfo, so the rest of the start still
            // runs and onReady is still emitted.
            val widgetInfo = try {
                withContext(Dispatchers.IO) { fetchWidgetInfo() }
            } catch (error: Exception) {
                Log.e(TAG, "Load widget info failed.", error)
                WidgetInfo()
            }
            val unreadCount = withContext(Dispatchers.IO) { repository.readUnreadCount() }
            // The collection record check needs the widget info, so it runs after the load.
            val hasRecord = withContext(Dispatchers.IO) { repository.hasCollectionRecord(widgetInfo) }
            _state.update {
                it.copy(
                    widgetInfo = widgetInfo,
                    isWidgetInfoLoading = false,
                    channels = widgetInfo.channelList(),
                    unreadCount = unreadCount,
                    hasRecored = hasRecord,
                    showHumanServiceEntry = widgetInfo.humanService
                )
            }
            sendQueue.updateSupportRetry(widgetInfo.support_retry)
            // The transport mode must be set before startSession, because connectRealtime and
            // transmit read it.
            realtimeMode = widgetInfo.realtimeMode()
            // The same-day load is reported in its own child coroutine and does not hold up the
            // start.
            if (repository.canReportSdkSameDayLoad()) {
                launch(Dispatchers.IO) { reportSameDayLoadSafely() }
            }
            if (isDemo) {
                // Demo messages live only in the state: no session, history or socket.
                openWindow(if (state.value.opensDemoHomePage()) ChatView.Home else ChatView.Chat)
            } else {
                // Joining the session makes onReady follow session creation, history and transport
                // setup.
                startSession(null).join()
                // A user set during the start restarts the session: wait for that one.
                sessionJob?.join()
                // Queue polling starts after the session, so its requests carry a chat user id.
                startQueuePolling(widgetInfo)
            }
            // The launcher is hidden in this mode, so the window opens at once.
            if (config.setting.mode == ChatMode.ExclusiveLink.value) openLauncherChat("exclusiveLink")
            callbacks.emit("onReady", mapOf("chat_user_id" to state.value.chatUserId))
        }
    }

    /**
     * Cancelling the scope stops polling loops, reconnects and pending sends. The SSE disconnect
     * call inside closeRealtime runs on its own thread, so it still goes out after the cancel.
     */
    internal fun dispose() {
        scope.cancel()
        closeRealtime()
    }

    /**
     * Runs a session after previous ends; joining the cancelled job keeps two sessions from
     * writing the store and state at once. It saves pending login info, binds the store to the
     * local user, recovers messages, creates or restores the user, rebinds, reloads local
     * messages, loads history and connects. A failure is logged and stops the steps that remain.
     */
    private fun startSession(previous: Job?): Job {
        val job = scope.launch {
            previous?.join()
            val loginInfo = state.value.loginInfo
            try {
                val recovered = withContext(Dispatchers.IO) {
                    loginInfoToSave?.let(repository::saveLoginInfo)
                    repository.bindMessageSessionFromLocal(loginInfo)
                    recoverMessages()
                }
                // Cleared only after the IO block succeeds, so a failed save is tried again by the
                // next session.
                loginInfoToSave = null
                _state.update { it.copy(messages = recovered) }
                val created = withContext(Dispatchers.IO) {
                    repository.createOrRestoreUser(loginInfo, sourceUrl = state.value.lastTrackedUrl, userInfo = state.value.userInfo)
                }
                val createdAuth = RealtimeAuthParams(login_token = created.token, chat_user_id = created.chat_user_id)
                // session and auth are set before history and transport, so realtimeEvent calls
                // made meanwhile can already go over HTTP.
                session = created
                auth = createdAuth
                val local = withContext(Dispatchers.IO) {
                    // The store is bound again to the created user, and that user's local messages
                    // replace the recovered list in the state.
                    repository.bindMessageSession(loginInfo, created)
                    repository.readLocalMessages()
                }
                val hasRecord = withContext(Dispatchers.IO) { repository.hasCollectionRecord(state.value.widgetInfo) }
                _state.update { it.copy(chatUserId = created.chat_user_id, messages = local, hasRecored = hasRecord) }
                // Recent history is fetched only when this user has no local messages.
                loadHistory(createdAuth, created, local.isEmpty())
                connectRealtime(createdAuth)
            } catch (error: Exception) {
                Log.e(TAG, "Start session failed.", error)
            }
        }
        sessionJob = job
        return job
    }

    /**
     * Unread messages, plus up to 20 recent ones when nothing is stored locally, are each saved,
     * then merged by id, so overlaps between the two lists collapse. Failures are logged and do
     * not stop connectRealtime.
     */
    private suspend fun loadHistory(auth: RealtimeAuthParams, session: UserSession, noLocalMessage: Boolean) {
        try {
            val remote = withContext(Dispatchers.IO) {
                // Example: with no local messages and 3 unread, up to 23 items come back; with
                // local messages, only the 3 unread.
                val recent = if (noLocalMessage) repository.recentMsgList(auth, 0, 20, "1") else emptyList()
                (recent + repository.unreadMsgList(auth, "1")).onEach(repository::saveLocalMessage)
            }
            _state.update { it.copy(messages = it.messages.upsert(remote)) }
            val userInfo = state.value.userInfo
            // userTrigger follows the history, with the user info as JSON, or "" when none is set.
            withContext(Dispatchers.IO) {
                repository.userTrigger(
                    auth,
                    config.setting.flowId,
                    if (userInfo.isEmpty()) "" else userInfo.toRuntimeJsonString(),
                    session.is_new_user
                )
            }
        } catch (error: Exception) {
            Log.e(TAG, "Load history failed.", error)
        }
    }

    // Stale temp_/retry_ sends get a fail_ mid, stored again so the mark stays.
    private fun recoverMessages(): List<MessageItem> =
        repository.readRecoveredMessages(System.currentTimeMillis()).onEach {
            if (isFailedMessage(it)) repository.saveLocalMessage(it)
        }

    /**
     * Opens a fresh socket, closing any old one first, with the login token and chat user id.
     * hasSocketConnection turns true only once the room is joined.
     */
    private fun connectSocket(auth: RealtimeAuthParams) {
        closeSocket()
        val created = SocketDataSource(onDisconnect = SocketDisconnectListener(this))
        created.connect(config, mapOf("login_token" to auth.login_token, "chat_user_id" to auth.chat_user_id))
        // Null messages from the socket are dropped.
        created.onReceiveMessage { message -> message?.let(AppendIncomingMessageRef(this)) }
        created.onReceiveNotice(ReceiveNoticeRef(this))
        socket = created
        val joined = Ref.BooleanRef()
        created.joinRoom {
            joined.element = true
            hasSocketConnection = true
            // Sends that waited for the socket go again over HTTP.
            scope.launch { sendQueue.retryPostMessage().forEach { transmit(it, type = "retry") } }
        }
        // SocketConnectionCheck gets the same joined flag that the join callback sets, and starts
        // at once.
        scope.launch { SocketConnectionCheck(this@CymeraRuntime, joined).run() }
    }

    private fun closeSocket() {
        socket?.let {
            it.leaveRoom()
            it.disconnect()
        }
        socket = null
        // Cleared here so sends and events fall back to HTTP right away.
        hasSocketConnection = false
    }

    /**
     * Called through SocketDisconnectListener. Any other reason reconnects after 3 s with the auth
     * current at that moment, or not at all when auth is null.
     */
    fun onSocketDisconnected(reason: String) {
        hasSocketConnection = false
        // socket.io names a close this client asked for "io client disconnect".
        if (reason == "io client disconnect") return
        scope.launch {
            delay(RECONNECT_DELAY_MILLIS)
            auth?.let(::connectSocket)
        }
    }

    // Live messages over the transport the widget info selects (RealtimeMode): the socket, Centrifugo's
    // unidirectional SSE stream, or the unread list polled every polling_gap seconds.
    private var sse: SseDataSource? = null
    /**
     * The polling loop's job; cancelled by closeRealtime.
     */
    private var messagePolling: Job? = null
    /**
     * Keys of "id:is_withdraw" already delivered; the set is synchronized so it can be added to
     * from any thread.
     */
    private val deliveredMessages = Collections.synchronizedSet(mutableSetOf<String>())

    /**
     * One transport starts per session, chosen by realtimeMode.
     */
    private fun connectRealtime(auth: RealtimeAuthParams) = when (realtimeMode) {
        RealtimeMode.Socket -> connectSocket(auth)
        RealtimeMode.Sse -> connectSse(auth)
        RealtimeMode.Polling -> startMessagePolling(auth)
    }

    /**
     * Closes each open transport. For SSE the server is also told, on a plain thread, using the
     * auth held at this moment. changeUser calls this before clearing auth, so the old user is
     * disconnected. runCatching drops any error from that call.
     */
    private fun closeRealtime() {
        closeSocket()
        messagePolling?.cancel()
        messagePolling = null
        // sse is cleared before the disconnect, so a pending reconnect in connectSse sees another
        // stream and stops.
        val stream = sse ?: return
        sse = null
        stream.disconnect()
        val current = auth ?: return
        thread { runCatching { RealtimeHttpClient(EndpointResolver(config).messageHttpBaseUrl()).sseDisconnect(current) } }
    }

    /**
     * Fetches a Centrifugo token, then opens the uni_sse stream with it. On open, the server is
     * told and unread messages are fetched; each payload goes to receiveSse; a failure reconnects.
     */
    private fun connectSse(auth: RealtimeAuthParams) {
        val baseUrl = EndpointResolver(config).messageHttpBaseUrl()
        val client = RealtimeHttpClient(baseUrl)
        val stream = SseDataSource()
        sse = stream
        // A closed stream (the client ends every call after 30 s) or a failed start connects again.
        val reconnect = {
            scope.launch {
                delay(RECONNECT_DELAY_MILLIS)
                // Reconnects only while this stream is still current, so a stream replaced or
                // closed by closeRealtime stays closed.
                if (sse === stream) connectSse(auth)
            }
        }
        scope.launch {
            try {
                val token = withContext(Dispatchers.IO) { client.centrifugoToken(auth) }
                // The connect command goes in the cf_connect query parameter.
                val url = baseUrl.toHttpUrl().newBuilder().addPathSegments("connection/uni_sse")
                    .addQueryParameter("cf_connect", buildJsonObject { put("token", token.token) }.toString())
                    .build()
                stream.connect(
                    url.toString(),
                    onOpen = {
                        client.sseConnect(auth)
                        // What arrived while no stream was open.
                        scope.launch { fetchNewMessages(auth) }
                    },
                    onPayload = { payload -> parseSseDownstreamEnvelope(payload)?.let(::receiveSse) },
                    onFailure = { error ->
                        Log.e(TAG, "SSE stream failed.", error)
                        reconnect()
                    }
                )
            } catch (error: Exception) {
                Log.e(TAG, "SSE connect failed.", error)
                reconnect()
            }
        }
    }

    // A publication carries what the socket pushes; its data goes to the same parsers as {"data": …}.
    private fun receiveSse(envelope: SseDownstreamEnvelope) {
        // Example: a publication whose data is {"mid":"m1"} is parsed as {"data":{"mid":"m1"}}.
        val body = JsonObject(mapOf("data" to envelope.data)).toString()
        try {
            // Each event other than receive-message is parsed as a notice; a parse error is logged
            // and the event is dropped.
            if (envelope.event == "receive-message") {
                // Goes through appendIncomingOnce because the same message can also arrive through
                // fetchNewMessages.
                appendIncomingOnce(ChatMsgReceiveMessageEventParser.parse(body))
            } else {
                receiveNotice(ChatMsgReceiveNoticeEventParser.parse(body))
            }
        } catch (error: Exception) {
            Log.e(TAG, "SSE ${envelope.event} failed.", error)
        }
    }

    /**
     * Example: a polling_gap of 5 waits 5000 ms before each fetch, so the first fetch comes 5 s
     * after connecting. The loop ends when the job is cancelled.
     */
    private fun startMessagePolling(auth: RealtimeAuthParams) {
        val gapMillis = state.value.widgetInfo.polling_gap * 1_000L
        messagePolling = scope.launch {
            while (isActive) {
                delay(gapMillis)
                fetchNewMessages(auth)
            }
        }
    }

    // Unread messages reach the widget as pushed ones do.
    private suspend fun fetchNewMessages(auth: RealtimeAuthParams) {
        try {
            // Each unread item goes through appendIncomingOnce, so items already shown or pushed
            // by the stream are skipped.
            withContext(Dispatchers.IO) { repository.unreadMsgList(auth, "1") }.forEach(::appendIncomingOnce)
        } catch (error: Exception) {
            Log.e(TAG, "Poll messages failed.", error)
        }
    }

    // Each message (and its withdrawal) once, whichever of the stream and the list brings it first.
    private fun appendIncomingOnce(message: MessageItem) {
        // held: a message with the same id and withdraw state is already listed, for example from
        // history or the local store.
        val held = state.value.messages.any { it.id == message.id && it.is_withdraw == message.is_withdraw }
        // The key is recorded even when the message is held, so later copies are skipped too. A
        // withdrawal of the same id has another is_withdraw and so another key, so it is also
        // delivered once.
        if (deliveredMessages.add("${message.id}:${message.is_withdraw}") && !held) appendIncomingMessage(message)
    }

    /**
     * Polls only when queue_switch is "1" and the interval is positive; the interval comes from
     * the widget info captured at start. Example: an interval of 10 fetches every 10 s. Errors are
     * logged and the loop goes on.
     */
    private fun startQueuePolling(widgetInfo: WidgetInfo) {
        if (widgetInfo.queue_switch != "1" || widgetInfo.queue_polling_interval <= 0) return
        scope.launch {
            while (isActive) {
                delay(widgetInfo.queue_polling_interval * 1_000L)
                try {
                    val status = withContext(Dispatchers.IO) { repository.pluginQueueStatus(state.value.chatUserId) }
                    _state.update { it.copy(queueStatus = status.status, queueCount = status.queue_count) }
                } catch (error: Exception) {
                    Log.e(TAG, "Queue status failed.", error)
                }
            }
        }
    }

    // Over the socket while it is joined, else by the HTTP task.
    private fun realtimeEvent(socketCall: (SocketDataSource) -> Unit, httpCall: (RealtimeAuthParams) -> Unit) {
        // socket is read once, so the check and the call use the same instance.
        val connected = socket
        // Only Socket mode with a joined room uses socketCall; SSE and polling always use the HTTP
        // call.
        if (realtimeMode == RealtimeMode.Socket && hasSocketConnection && connected != null) {
            socketCall(connected)
            return
        }
        // Without auth, before the session or during a user change, the event is dropped.
        val current = auth ?: return
        // HTTP errors are logged and not retried.
        scope.launch(Dispatchers.IO) {
            try {
                httpCall(current)
            } catch (error: Exception) {
                Log.e(TAG, "Realtime event failed.", error)
            }
        }
    }

    /**
     * Marks mid as read, over the socket or with ReadMessageTask.
     */
    private fun readMessage(mid: String) {
        realtimeEvent({ it.readMessage(mid) }) { ReadMessageTask(this, it, mid).run() }
    }

    fun openLauncherChat(originType: String) {
        openWindow(state.value.openChatView(originType))
    }

    fun openChatFromCommand() {
        openLauncherChat("message_chatOpen")
    }

    /**
     * Opening clears a pending close, hides the line page and reports the opened frame; only the
     * chat view counts as reading.
     */
    private fun openWindow(view: ChatView) {
        _state.update { it.copy(isChatOpen = true, isChatClosing = false, currentView = view, linePageVisible = false) }
        callbacks.emit("onOpenChat")
        realtimeEvent({ it.openFrame() }) { OpenFrameTask(this, it).run() }
        if (view == ChatView.Chat) enteredChat()
    }

    fun enterChatPage() {
        _state.update { it.copy(currentView = ChatView.Chat) }
        enteredChat()
    }

    /**
     * Unread is zeroed in the state, the callback and the store. The last message is then reported
     * as read; nothing is reported when the list is empty.
     */
    private fun enteredChat() {
        // Read messages drop the card's held notice, so the next one is previewed again.
        _state.update { it.copy(unreadCount = 0, lastNoticeMessage = null) }
        callbacks.emit("onUnRead", mapOf("count" to 0))
        scope.launch(Dispatchers.IO) { repository.saveUnreadCount(0) }
        state.value.messages.lastOrNull()?.let { readMessage(it.mid) }
    }

    /**
     * isChatClosing stays true for 300 ms, then clears. Closing also drops the custom entry popup,
     * the line page and the paste preview.
     */
    fun closeChat() {
        _state.update {
            it.copy(isChatOpen = false, isChatClosing = true, customEntryPopup = null, linePageVisible = false, pastePreview = null)
        }
        callbacks.emit("onCloseChat")
        scope.launch {
            delay(300)
            _state.update { it.copy(isChatClosing = false) }
        }
    }

    fun toggleLauncherLinePage() {
        // A visible page always closes; a hidden one opens only when canOpenLauncherLinePage
        // allows it.
        _state.update { it.copy(linePageVisible = !it.linePageVisible && it.canOpenLauncherLinePage()) }
    }

    /**
     * The login info goes into the state first, because the next session reads it from there.
     */
    fun setLoginInfo(info: LoginInfo) {
        _state.update { it.copy(loginInfo = info) }
        changeUser(info)
    }

    fun clearUser() {
        _state.update { it.copy(loginInfo = null, userInfo = emptyMap()) }
        // The cache has no remove: an empty user id is a guest.
        changeUser(LoginInfo(user_id = ""))
    }

    /**
     * With a running session: cancel it, drop unacknowledged sends, and close transports while
     * auth still names the old user. Then clear session and auth and start a session that waits
     * for the old job to end.
     */
    private fun changeUser(saved: LoginInfo) {
        loginInfoToSave = saved
        // Before the session starts, it takes the new user as it is.
        val running = sessionJob ?: return
        running.cancel()
        sendQueue.clearSendMessageMap()
        closeRealtime()
        session = null
        auth = null
        startSession(running)
    }

    /**
     * Without auth only the state changes, and loadHistory later sends this user info in its
     * userTrigger.
     */
    fun setUserInfo(userInfo: Map<String, Any?>) {
        _state.update { it.copy(userInfo = userInfo) }
        val current = auth ?: return
        // An unknown new-user flag is sent as empty.
        val isNewUser = session?.is_new_user.orEmpty()
        scope.launch(Dispatchers.IO) {
            try {
                repository.userTrigger(current, config.setting.flowId, userInfo.toRuntimeJsonString(), isNewUser)
            } catch (error: Exception) {
                Log.e(TAG, "User trigger failed.", error)
            }
        }
    }

    fun setDemo(payload: Map<String, Any?>) {
        _state.update { it.copy(demoData = payload) }
        callbacks.emit("onSetDemo", payload)
        openLauncherChat("setDemoData")
    }

    /**
     * Empty or whitespace-only text is ignored.
     */
    fun sendTextMessage(text: String) {
        if (text.isBlank()) return
        send(repository.createLocalTextMessage(text))
    }

    /**
     * Shows the message at once, reports it and queues it as unacknowledged. It then stores it and
     * only after that transmits it.
     */
    private fun send(item: MessageItem, type: String = "") {
        _state.update { it.copy(messages = it.messages.upsert(listOf(item))) }
        callbacks.emit("onSendMessage", item.toSendMessagePayload())
        sendQueue.addSendMessageItem(item)
        scope.launch {
            withContext(Dispatchers.IO) { repository.saveLocalMessage(item) }
            transmit(item, type)
        }
    }

    /**
     * Waits for start and session, then asks sendMessageByMode for a route; null leaves the
     * message unsent and shown as it is. Non-socket modes and the http route post over HTTP;
     * otherwise the socket sends and the ack check follows.
     */
    private suspend fun transmit(item: MessageItem, type: String) {
        // No session yet: wait for it.
        startJob?.join()
        sessionJob?.join()
        val route = sendMessageByMode(
            isDemo = isDemo,
            support_retry = state.value.widgetInfo.support_retry,
            sendMode = if (hasSocketConnection) "ws" else "http",
            type = type
        ) ?: return
        if (realtimeMode != RealtimeMode.Socket || route == "http") {
            try {
                val echo = withContext(Dispatchers.IO) {
                    // checkNotNull throws when no session was created, and the catch then marks
                    // the message failed like any other send error.
                    AckMessageTask(this@CymeraRuntime, realtimeMode, checkNotNull(auth), item, questionContext).run()
                }
                mergeVisitorEcho(echo)
                sendQueue.removeSendMessageItem(item)
            } catch (error: Exception) {
                Log.e(TAG, "Send message failed.", error)
                // The failed copy keeps its id, so upsert replaces the sending one. Its fail_ mid
                // marks it failed, and it is stored as well.
                val failed = item.copy(mid = "fail_${System.currentTimeMillis()}")
                _state.update { it.copy(messages = it.messages.upsert(listOf(failed))) }
                withContext(Dispatchers.IO) { repository.saveLocalMessage(failed) }
            }
            return
        }
        // Set by the socket's ack callback; the delayed check reads it.
        val sent = Ref.BooleanRef()
        socket?.sendMessage(item, CLIENT_TYPE, CLIENT_VERSION, questionContext) { echo ->
            sent.element = true
            scope.launch {
                mergeVisitorEcho(echo)
                sendQueue.removeSendMessageItem(item)
            }
        }
        // transmit stays suspended while the ack is awaited.
        checkSocketSendAfterDelay(sent)
    }

    /**
     * Polling mode posts through the HTTP event send; SSE and Socket modes use the plain HTTP
     * send. Both return a MessageItem.
     */
    internal fun sendHttpMessage(
        realtimeMode: RealtimeMode,
        auth: RealtimeAuthParams,
        message: MessageItem,
        questionContext: SendMessageQuestionContext
    ): MessageItem = when (realtimeMode) {
        RealtimeMode.Polling -> repository.sendMessageByHttpEvent(auth, message, CLIENT_TYPE, CLIENT_VERSION, questionContext)
        RealtimeMode.Sse, RealtimeMode.Socket -> repository.sendMessageByHttp(auth, message, CLIENT_TYPE, CLIENT_VERSION, questionContext)
    }

    /**
     * The repository's stored merge wins; otherwise mergeVisitorEchoMessage merges in memory. A
     * local message with the echo's c_m_id is replaced in place. If none matches but the id is
     * listed, the list stays as is; otherwise upsert inserts the echo. Upload previews with the
     * echo's c_m_id leave sendAssetsList.
     */
    private suspend fun mergeVisitorEcho(echo: MessageItem) {
        val stored = withContext(Dispatchers.IO) { repository.mergeVisitorEcho(echo) }
        _state.update { current ->
            val merged = stored ?: mergeVisitorEchoMessage(current.messages, echo)
            val index = if (echo.c_m_id.isEmpty()) -1 else current.messages.indexOfFirst { it.c_m_id == echo.c_m_id }
            val messages = when {
                // Setting in place keeps the local message's position; a null merge leaves the
                // list unchanged.
                index >= 0 -> merged?.let { current.messages.toMutableList().apply { set(index, it) } } ?: current.messages
                current.messages.any { it.id == echo.id } -> current.messages
                else -> current.messages.upsert(listOf(echo))
            }
            current.copy(messages = messages, sendAssetsList = current.sendAssetsList.filterNot { it.c_m_id == echo.c_m_id })
        }
    }

    /**
     * Demo messages exist only in the state, so they are marked failed in memory. Otherwise the
     * store marks stale sends and its result is merged by id.
     */
    internal fun markLocalMessagesFailed() {
        if (isDemo) {
            _state.update { it.copy(messages = recoverFailedLocalMessages(it.messages, System.currentTimeMillis())) }
            return
        }
        scope.launch {
            val recovered = withContext(Dispatchers.IO) { recoverMessages() }
            _state.update { it.copy(messages = it.messages.upsert(recovered)) }
        }
    }

    /** Called on the socket's thread; the work moves to the main thread. */
    internal fun appendIncomingMessage(message: MessageItem) {
        scope.launch {
            // send_type "1" is the visitor's own message; it is merged as an echo, not counted as
            // received.
            if (message.send_type == "1") {
                mergeVisitorEcho(message)
                return@launch
            }
            withContext(Dispatchers.IO) { repository.saveLocalMessage(message) }
            // Reading means the window is open on the chat view; then the unread count stays as it
            // is and the message is reported read.
            val reading = state.value.isChatOpen && state.value.currentView == ChatView.Chat
            val streaming = message.is_stream == "1"
            // updateAndGet returns the state this update produced, so the count and notification
            // below match it.
            val updated = _state.updateAndGet {
                // The launcher's unread card keeps its message unless this one may replace it.
                val previewed = isPopupPreviewMessage(message, it.lastNoticeMessage, it.widgetInfo.icon_popup_type)
                // A streaming message starts a new typing run at position 0 and clears any earlier
                // stop; other messages leave the stream fields as they were.
                it.copy(
                    messages = it.messages.upsert(listOf(message)),
                    lastNoticeMessage = if (previewed) message else it.lastNoticeMessage,
                    unreadCount = if (reading) it.unreadCount else it.unreadCount + 1,
                    isStreamSending = streaming || it.isStreamSending,
                    isStopStream = !streaming && it.isStopStream,
                    currentStreamInfo = if (streaming) StreamCurrentInfo(message.mid, message.message, 0) else it.currentStreamInfo
                )
            }
            callbacks.emit("onReceiveMessage", message.toReceivePayload())
            if (reading) {
                readMessage(message.mid)
            } else {
                scope.launch(Dispatchers.IO) { repository.saveUnreadCount(updated.unreadCount) }
                callbacks.emit("onUnRead", mapOf("count" to updated.unreadCount))
            }
            // A notification needs a closed window, notifications enabled at runtime and
            // showNotification in the config; sound also needs soundNotice.
            if (!updated.isChatOpen && updated.notificationEnabled && config.setting.showNotification) {
                notificationController.show(
                    ChatNotification(title = updated.widgetInfo.window_name, iconUrl = updated.widgetInfo.avatar_url)
                )
                if (updated.widgetInfo.soundNotice) soundController.play()
            }
        }
    }

    /** A notice for this visitor that names an agent fills the assignment. */
    fun receiveNotice(event: ChatMsgReceiveNoticeEvent) {
        val notice = event.notice
        scope.launch {
            // Notices for another chat user, or naming no agent by id or nickname, are ignored.
            if (notice.chat_user_id != state.value.chatUserId) return@launch
            if (notice.sys_user_id == null && notice.nickname == null) return@launch
            // Missing fields become ""; the avatar falls back to sys_user_avatar.
            val assigned = AssignUserInfo(
                avatar = notice.avatar ?: notice.sys_user_avatar ?: "",
                nickname = notice.nickname ?: "",
                sys_user_id = notice.sys_user_id ?: ""
            )
            _state.update { it.copy(assignUserInfo = assigned) }
            callbacks.emit(
                "onQueueAssigned",
                mapOf("sys_user_id" to assigned.sys_user_id, "nickname" to assigned.nickname, "avatar" to assigned.avatar)
            )
        }
    }

    /**
     * The survey and offline forms both report through onOpenCollection, told apart by type;
     * hiding a form emits nothing.
     */
    fun showCollection(show: Boolean) {
        _state.update { it.copy(showCollection = show) }
        if (show) callbacks.emit("onOpenCollection", mapOf("type" to "survey"))
    }

    fun showOffline(show: Boolean) {
        _state.update { it.copy(showOffline = show) }
        if (show) callbacks.emit("onOpenCollection", mapOf("type" to "offline"))
    }

    fun setNotificationStatus(enabled: Boolean) {
        _state.update { it.copy(notificationEnabled = enabled) }
    }

    fun hideUpload(types: List<String>) {
        _state.update { it.copy(hiddenUploadTypes = types) }
    }

    fun hideCloseIcon() {
        _state.update { it.copy(closeIconHidden = true) }
    }

    fun openCustomEntry(id: String) {
        // The popup is drawn inside the window, so a closed window opens first.
        if (!state.value.isChatOpen) openLauncherChat("openCustomEntry")
        _state.update { it.copy(customEntryPopup = it.widgetInfo.customEntryPopup(id)) }
    }

    fun dismissCustomEntryPopup() {
        _state.update { it.copy(customEntryPopup = null) }
    }

    /** Closes the launcher's unread card; the next received message shows it again. */
    fun dismissUnreadPreview() {
        _state.update { it.copy(lastNoticeMessage = null) }
    }

    /** A "warning", "error" or "success" notice at the top of the window, removed after 3 s. */
    internal fun addToast(type: String, text: String) {
        // A random id gives each toast its own identity even when the text repeats.
        val toast = ToastItem(UUID.randomUUID().toString(), type, text)
        _state.update { it.copy(toasts = it.toasts + toast) }
        scope.launch {
            delay(3_000)
            _state.update { it.copy(toasts = it.toasts - toast) }
        }
    }

    fun dismissBulletinBoard() {
        _state.update { it.copy(bulletinBoardDismissed = true) }
    }

    fun trackUrl(url: String) {
        _state.update { it.copy(lastTrackedUrl = url) }
    }

    /** The launcher's height: from the highest top to the lowest bottom of its targets, 0 without one. */
    fun getSidebarHeight(callback: (Int) -> Unit) {
        val bounds = sidebarHeightTargets.values
        // Example: targets spanning 10 to 50 and 40 to 120 give 120 minus 10, which is 110.
        callback(if (bounds.isEmpty()) 0 else (bounds.maxOf { it.bottom } - bounds.minOf { it.top }).roundToInt())
    }

    internal fun registerLauncherSidebarHeightTarget(key: String, bounds: LauncherHeightTargetBounds) {
        sidebarHeightTargets[key] = bounds
    }

    fun clearLauncherSidebarHeightTargets() {
        sidebarHeightTargets.clear()
    }

    // ---------------------------------------------------------------------------------------------
    // Chat page: the input, uploads, the collection form and the actions the message bubbles raise.
    // ---------------------------------------------------------------------------------------------

    // Text typed while a required collection form was unfilled; sent once the form is submitted.
    private var heldText: String? = null

    private val isSandbox: Boolean get() = config.setting.mode == ChatMode.Sandbox.value

    /** Sends typed text; a required, unfilled collection form holds it back and opens the form. */
    fun sendFromCompose(text: String) {
        // Whitespace-only text is ignored before the gate, so it never opens the form.
        if (text.trim().isEmpty()) return
        if (collectionGate("beforePostMessage")) {
            // Only the latest held text is kept; a second blocked send replaces it.
            heldText = text
            return
        }
        sendTextMessage(text)
    }

    // Shows the collection form when it is due; true when it is required and so blocks the send.
    private fun collectionGate(originPrefix: String): Boolean {
        val current = state.value
        val type = current.widgetInfo.collectionType()
        // Required with no record yet: open the form and block. Example: the origin
        // "beforePostMessage_requiredCollect" is in FORCE_CHAT_VIEW_ORIGINS, so the window opens
        // on the chat view.
        if (current.widgetInfo.requiredCollect(type, isSandbox) && !current.hasRecored) {
            showCollectionForm("${originPrefix}_requiredCollect")
            return true
        }
        // An optional enabled form is shown and the send still goes ahead.
        if (current.widgetInfo.enabledCollect(type, current.hasRecored, isSandbox)) showCollectionForm("${originPrefix}_enabledCollect")
        return false
    }

    /**
     * Opens the window with the origin, then the offline or survey form according to the widget's
     * collection type.
     */
    private fun showCollectionForm(originType: String) {
        openLauncherChat(originType)
        if (state.value.widgetInfo.collectionType() == "offline") showOffline(true) else showCollection(true)
    }

    fun openCollectionFromButton() {
        showCollectionForm("collectionFromBtn")
    }

    /** Reached only while uploads wait for a required form: that form is shown instead. */
    fun handleClickUploadButton() {
        openCollectionFromButton()
    }

    fun closeCollection() {
        _state.update { it.copy(showCollection = false, showOffline = false) }
    }

    /** Saves the record, sends the collection message (msg_type 19), then any text it held back. */
    fun submitCollection(values: Map<String, Any?>, area: String?) {
        val current = state.value
        // An open offline form picks the offline collection even when the widget's collection type
        // differs.
        val type = if (current.showOffline) "offline" else current.widgetInfo.collectionType()
        val collection = if (type == "offline") current.widgetInfo.offline_survey else current.widgetInfo.collect_information
        val submit = collection.collectionSubmitState(collection.guidance, type, values, area.orEmpty())
        // hasRecored is set at once, before the record is saved, so the gate stops blocking.
        _state.update { it.copy(hasRecored = true, showCollection = false, showOffline = false) }
        scope.launch(Dispatchers.IO) { repository.saveCollectionRecord(values, area.orEmpty()) }
        send(repository.createLocalCollectionMessage(collectionMessageContent(submit.createVisitorBody)))
        callbacks.emit("onCollectionInfo", values + ("area" to area.orEmpty()))
        // Held text goes after the collection message, so it follows the collection message in the
        // chat.
        heldText?.let {
            heldText = null
            sendTextMessage(it)
        }
    }

    /** Shows the picked file as a sending placeholder, then reads, uploads and sends it. */
    internal suspend fun uploadDocument(context: Context, uri: Uri, action: ChatUploadAction) {
        // tempId ties the placeholder to the upload task and later lookups; clientMessageId keys
        // the upload preview in sendAssetsList.
        val tempId = "temp_${System.currentTimeMillis()}_${UUID.randomUUID()}"
        val clientMessageId = UUID.randomUUID().toString()
        val placeholder = repository.createLocalUploadMessage(action.msgType, uri.toString(), tempId, clientMessageId)
        _state.update { it.copy(messages = it.messages.upsert(listOf(placeholder))) }
        withContext(Dispatchers.IO) { repository.saveLocalMessage(placeholder) }
        uploadChatSelection(context, uri, action, this, LocalUploadTask(action.msgType, tempId, clientMessageId, uri.toString()))
    }

    /** OSS upload of the read file; the placeholder then carries the uploaded URL and is sent. */
    suspend fun uploadLocalFile(task: LocalUploadTask, fileName: String, contentType: String, bytes: ByteArray) {
        try {
            val uploaded = withContext(Dispatchers.IO) {
                repository.uploadMediaFile(task.msgType, task.tempId, fileName, contentType, bytes, timestamp = System.currentTimeMillis())
            }
            // When the placeholder is gone from the list, the upload is not sent.
            val placeholder = state.value.messages.firstOrNull { it.tempId == task.tempId } ?: return
            // The display URL stays in sendAssetsList until an echo with this client message id is
            // merged; the message itself carries the send URL.
            _state.update { it.copy(sendAssetsList = it.sendAssetsList + SendAssetsItem(task.clientMessageId, uploaded.displayUrl)) }
            send(placeholder.copy(message = uploaded.sendUrl))
        } catch (error: Exception) {
            Log.e(TAG, "Upload failed.", error)
            markUploadFail(task.tempId)
        }
    }

    /**
     * Gives the placeholder a fail_ mid, stores it and shows the upload-failed toast; an unknown
     * tempId does nothing.
     */
    fun markUploadFail(tempId: String) {
        val failed = state.value.messages.firstOrNull { it.tempId == tempId }
            ?.copy(mid = "fail_${System.currentTimeMillis()}") ?: return
        _state.update { it.copy(messages = it.messages.upsert(listOf(failed))) }
        scope.launch(Dispatchers.IO) { repository.saveLocalMessage(failed) }
        addLocalizedToast("error", "tips.uploadFail")
    }

    fun showPastePreview(preview: PastePreviewState) {
        _state.update { it.copy(pastePreview = preview) }
    }

    /** Uploads the pasted file as its own kind of message, behind the collection form's gate. */
    fun confirmPastePreview() {
        val preview = state.value.pastePreview ?: return
        // The preview is cleared before the gate, so a paste the gate blocks is not kept for
        // later.
        _state.update { it.copy(pastePreview = null) }
        if (collectionGate("beforeSendPasteFile")) return
        // A msgType that no upload action matches falls back to Document.
        val action = ChatUploadAction.entries.firstOrNull { it.msgType == preview.msgType } ?: ChatUploadAction.Document
        scope.launch { uploadDocument(context, Uri.parse(preview.previewUri), action) }
    }

    fun dismissPastePreview() {
        _state.update { it.copy(pastePreview = null) }
    }

    fun backToHome() {
        _state.update { it.copy(currentView = ChatView.Home) }
    }

    /**
     * Acts only while a stream runs. The mid goes to the socket's streamStop or, over HTTP, as the
     * sequence id. The state stops typing at once, without waiting for the server.
     */
    fun requestStopStream() {
        val current = state.value
        if (!current.isStreamSending) return
        val mid = current.currentStreamInfo.mid
        realtimeEvent({ it.streamStop(mid, current.chatUserId) }) { stopStreamForSequence(it, mid) }
        _state.update { it.copy(isStopStream = true, isStreamSending = false) }
    }

    /** One typing step of the streamed reply; the stream ends when the whole text is shown. */
    fun advanceStream(message: MessageItem) {
        _state.update {
            val info = it.currentStreamInfo
            // Steps for another message, or after a stop, are ignored.
            if (info.mid != message.mid || it.isStopStream) return@update it
            // Example: text "Hi!" at 2 moves to 3, which equals its length, so isStreamSending
            // turns false; later steps stay at 3.
            val next = (info.current + 1).coerceAtMost(info.msg.length)
            it.copy(currentStreamInfo = info.copy(current = next), isStreamSending = next < info.msg.length)
        }
    }

    /**
     * Passes the collection gate, then rebuilds the message from the store by tempId, falling back
     * to retrySendMessageItem; with neither, nothing is sent.
     */
    fun retryMessage(message: MessageItem) {
        if (collectionGate("beforeRetrySendMessage")) return
        scope.launch {
            val now = System.currentTimeMillis()
            val retried = withContext(Dispatchers.IO) { repository.retryLocalMessage(message.tempId, now) }
                ?: retrySendMessageItem(message, now) ?: return@launch
            send(retried, type = "retry")
        }
    }

    /**
     * The like is sent and the local copy updated at once, without waiting for the server. The
     * like key is added to like_result or replaces the one there.
     */
    fun likeMessage(message: MessageItem, likeResult: String, postback: String) {
        realtimeEvent({ it.likeMessage(message.mid, likeResult, postback, UUID.randomUUID().toString(), CLIENT_TYPE, CLIENT_VERSION) {} }) {
            LikeMessageTask(this, it, message.mid, likeResult, postback).run()
        }
        val liked = message.copy(like_result = message.like_result + ("like" to likeResult))
        _state.update { it.copy(messages = it.messages.upsert(listOf(liked))) }
        scope.launch(Dispatchers.IO) { repository.saveLocalMessage(liked) }
    }

    fun sendPostback(message: MessageItem, text: String, postback: String) {
        send(repository.createLocalPostbackMessage(text, postback, btnType = ""))
    }

    fun sendQuickReply(message: MessageItem, text: String, postback: String, btnType: String) {
        send(repository.createLocalQuickReplyPostbackMessage(text, postback))
    }

    fun sendAiReplyQuestion(message: MessageItem, questionId: String, question: String) {
        send(repository.createLocalAiReplyPostbackMessage(questionId, question))
    }

    /** Sends the rating of an evaluation invite; the answer shows as a success or error toast. */
    fun submitEvalution(message: MessageItem, value: String) {
        // Returns early when the message is not an evaluation invite or the value is not an
        // integer.
        val invite = templateEvalutionState(message) ?: return
        val score = value.toIntOrNull() ?: return
        val connected = socket
        // A null or 0 code counts as success. Any other code, including -1 from a failed HTTP
        // call, shows the error toast.
        val done: (Int?) -> Unit = { code -> scope.launch { addLocalizedToast(if (code == null || code == 0) "success" else "error", if (code == null || code == 0) "tips.evalutionSuccess" else "tips.evalutionFail") } }
        // Same routing rule as realtimeEvent, kept inline because the result code is needed.
        if (realtimeMode == RealtimeMode.Socket && hasSocketConnection && connected != null) {
            connected.evalutionMessage(
                invite.sessionId, invite.sequenceId, invite.flowId, invite.stepLogId, score, invite.comment,
                invite.inviteEvaluationId, invite.inviteEvaluationOrderId, UUID.randomUUID().toString(), CLIENT_TYPE, CLIENT_VERSION, done,
            )
            return
        }
        val current = auth ?: return
        scope.launch {
            val code = try {
                withContext(Dispatchers.IO) {
                    EvalutionErrorCodeTask(
                        this@CymeraRuntime, current, invite.sessionId, invite.sequenceId, invite.flowId, invite.stepLogId, score,
                        invite.comment, invite.inviteEvaluationId, invite.inviteEvaluationOrderId,
                    ).run()
                }
            } catch (error: Exception) {
                Log.e(TAG, "Evaluation failed.", error)
                -1
            }
            done(code)
        }
    }

    fun submitPromotionalCard(message: MessageItem, text: String, postback: String, email: String) {
        send(repository.createLocalPromotionalCardPostbackMessage(text, postback))
        val current = auth ?: return
        scope.launch(Dispatchers.IO) {
            try {
                submitPromotionalCardUpdate(current, email.trim().lowercase())
            } catch (error: Exception) {
                Log.e(TAG, "Promotional card update failed.", error)
            }
        }
    }

    /**
     * The entry is hidden at once, whichever route the request takes.
     */
    fun requestHumanService() {
        realtimeEvent({ it.humanService {} }) { RequestHumanServiceTask(this, it).run() }
        _state.update { it.copy(isHumanServiceRequested = true, showHumanServiceEntry = false) }
        callbacks.emit("onHideHumanComponent")
    }

    /** A fresh download URL for a file message; the stored one when the server gives none. */
    suspend fun resolveDownloadUrl(reportId: String, url: String): String = withContext(Dispatchers.IO) {
        try {
            // A null result, a null url or an empty url keeps the stored url.
            ResolveDownloadResultTask(this@CymeraRuntime, reportId, url).run()?.url?.takeIf { it.isNotEmpty() } ?: url
        } catch (error: Exception) {
            Log.e(TAG, "Download link refresh failed.", error)
            url
        }
    }

    /**
     * Looks the key up in the language chosen for the current state.
     */
    private fun addLocalizedToast(type: String, key: String) {
        addToast(type, ChatI18n.text(ChatI18n.languageForState(state.value), key))
    }
}
