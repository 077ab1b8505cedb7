/*
 * Wraps a socket.io connection for the chat widget. connect builds a client through a
 * SocketClientFactory, and each room or message action then turns its arguments into a JsonObject,
 * encodes it and emits it with an ack that can hand a parsed reply back to the caller. Room-scoped
 * actions share roomPayload, which always adds room_type and adds flow_id once connect(config,
 * ...) has stored one. The socket field is shared state: connect must run before emit,
 * onReceiveMessage or onReceiveNotice, which dereference it with !! and throw before connect or
 * after disconnect. Disconnect reasons reach the constructor's onDisconnect callback.
 */
package com.cymera.chatwidget.data.socket

import com.cymera.chatwidget.api.CymeraConfig
import com.cymera.chatwidget.data.remote.ChatMsgReceiveMessageEventParser
import com.cymera.chatwidget.data.remote.ChatMsgReceiveNoticeEvent
import com.cymera.chatwidget.data.remote.ChatMsgReceiveNoticeEventParser
import com.cymera.chatwidget.data.remote.ChatMsgSendMessageEventFactory
import com.cymera.chatwidget.data.remote.ChatMsgSendMessageEventResponseParser
import com.cymera.chatwidget.data.remote.ChatRealtimeEvent
import com.cymera.chatwidget.data.remote.EndpointResolver
import com.cymera.chatwidget.data.remote.SendMessageQuestionContext
import com.cymera.chatwidget.data.serialization.CymeraJson
import com.cymera.chatwidget.domain.model.MessageItem
import io.socket.client.IO
import java.net.URLEncoder
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/**
 * Sent as room_type by roomPayload, humanService and likeMessage.
 */
private const val ROOM_TYPE = 6

open class SocketDataSource(
    private val onDisconnect: (String) -> Unit = {},
) {
    // Null until connect, and null again after disconnect.
    private var socket: SocketClient? = null
    // Defaults to the socket.io factory; only the secondary constructor replaces it.
    private var socketClientFactory: SocketClientFactory = SocketIoClientFactory
    // Empty until connect(config, ...) sets it; while empty, roomPayload leaves flow_id out,
    // though likeMessage still sends it.
    private var flowId: String = ""

    // Takes the same disconnect callback plus a factory that replaces the socket.io default.
    constructor(
        onDisconnect: (String) -> Unit = {},
        socketClientFactory: SocketClientFactory,
    ) : this(onDisconnect) {
        this.socketClientFactory = socketClientFactory
    }

    // Builds websocket-only options whose query is key=value pairs joined by &; only values are
    // encoded, e.g. token "a+b" becomes token=a%2Bb.
    open fun connect(url: String, query: Map<String, String>) {
        val options = IO.Options.builder()
            .setTransports(arrayOf("websocket"))
            // Values are URL-encoded, as the client decodes each one, so a token keeps its + / = &.
            .setQuery(query.entries.joinToString("&") { "${it.key}=${URLEncoder.encode(it.value, "UTF-8")}" })
            .build()
        val client = socketClientFactory.create(url, options)
        // The handler is attached before connect starts, so no disconnect can arrive before it is
        // in place.
        client.onDisconnect { reason -> handleDisconnect(reason) }
        client.connect()
        socket = client
    }

    // Stores flowId first so every later room payload can carry it, then resolves the socket URL
    // from the same config.
    open fun connect(config: CymeraConfig, query: Map<String, String>) {
        flowId = config.setting.flowId
        connect(EndpointResolver(config).socketUrl(), query)
    }

    // Does nothing when no socket exists; after clearing, any emit throws until connect runs
    // again.
    open fun disconnect() {
        socket?.disconnect()
        socket = null
    }

    // The ack reply and the original message both go to the response parser, and its MessageItem
    // is what callback receives.
    internal open fun sendMessage(
        message: MessageItem,
        clientType: String,
        clientVersion: String,
        questionContext: SendMessageQuestionContext? = null,
        callback: (MessageItem) -> Unit,
    ) {
        emit(
            ChatRealtimeEvent.SendMessage,
            ChatMsgSendMessageEventFactory.createData(message, clientType, clientVersion, questionContext),
        ) { response ->
            callback(ChatMsgSendMessageEventResponseParser.parse(response, message))
        }
    }

    // callback runs only once the server acks the join; the reply body is ignored.
    internal open fun joinRoom(callback: () -> Unit) {
        emit(ChatRealtimeEvent.JoinRoom, roomPayload()) {
            callback()
        }
    }

    // Fire-and-forget: the ack is accepted and ignored, as in the read, open-frame and stream-stop
    // calls.
    internal open fun leaveRoom() {
        emit(ChatRealtimeEvent.LeaveRoom, roomPayload()) { }
    }

    // Adds sequence_id after room_type and flow_id; the overload below sends the room payload
    // without it.
    internal open fun readMessage(sequenceId: String) {
        emit(ChatRealtimeEvent.ReadMessage, roomPayload { put("sequence_id", sequenceId) }) { }
    }

    internal open fun readMessage() {
        emit(ChatRealtimeEvent.ReadMessage, roomPayload()) { }
    }

    internal open fun openFrame() {
        emit(ChatRealtimeEvent.OpenFrame, roomPayload()) { }
    }

    // Sends room_type alone, without flow_id, and runs callback on ack.
    internal open fun humanService(callback: () -> Unit) {
        emit(ChatRealtimeEvent.HumanService, buildJsonObject {
            put("room_type", ROOM_TYPE)
        }) {
            callback()
        }
    }

    // Carries neither room_type nor flow_id, only the two ids.
    internal open fun streamStop(sequenceId: String, chatUserId: String) {
        emit(ChatRealtimeEvent.StreamStop, buildJsonObject {
            put("sequence_id", sequenceId)
            put("chat_user_id", chatUserId)
        }) { }
    }

    // Builds its own payload, so flow_id is sent even when empty; client details go nested under
    // client_expand_info.
    internal open fun likeMessage(
        sequenceId: String,
        likeResult: String,
        postback: String,
        clientMessageId: String,
        clientType: String,
        clientVersion: String,
        callback: () -> Unit,
    ) {
        emit(ChatRealtimeEvent.Like, buildJsonObject {
            put("room_type", ROOM_TYPE)
            put("sequence_id", sequenceId)
            put("flow_id", flowId)
            put("like_result", likeResult)
            put("postback", postback)
            put("client_expand_info", buildJsonObject {
                put("c_m_id", clientMessageId)
                put("c_t", clientType)
                put("c_v", clientVersion)
            })
        }) {
            callback()
        }
    }

    // callback receives data.error_code from the ack reply, or null when the reply has none.
    internal open fun evalutionMessage(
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
        clientVersion: String,
        callback: (Int?) -> Unit,
    ) {
        emit(ChatRealtimeEvent.Evalution, roomPayload {
            put("session_id", sessionId)
            put("sequence_id", sequenceId)
            // This is the flowId parameter, not the field; putting the same key again replaces any
            // flow_id roomPayload already added.
            put("flow_id", flowId)
            put("step_log_id", stepLogId)
            put("score", score)
            put("comment", comment)
            put("invite_evaluation_id", inviteEvaluationId)
            put("invite_evaluation_order_id", inviteEvaluationOrderId)
            put("client_expand_info", buildJsonObject {
                put("c_m_id", clientMessageId)
                put("c_t", clientType)
                put("c_v", clientVersion)
            })
        }) { response ->
            callback(evalutionErrorCode(response))
        }
    }

    internal open fun onReceiveMessage(callback: (MessageItem?) -> Unit) {
        // Each call adds another listener; a null parse result is passed on unchanged.
        socket!!.on(ChatRealtimeSocketEvent.ReceiveMessage.value) { response ->
            callback(ChatMsgReceiveMessageEventParser.parse(response))
        }
    }

    // Each call adds another listener, which hands the parsed notice to callback.
    internal open fun onReceiveNotice(callback: (ChatMsgReceiveNoticeEvent) -> Unit) {
        socket!!.on(ChatRealtimeSocketEvent.ReceiveNotice.value) { response ->
            callback(ChatMsgReceiveNoticeEventParser.parse(response))
        }
    }

    // Encodes data with the shared CymeraJson settings and passes the raw ack string to callback
    // unchanged.
    internal fun emit(event: ChatRealtimeEvent, data: JsonObject, callback: (String) -> Unit) {
        socket!!.emit(event.value, CymeraJson.instance.encodeToString(JsonObject.serializer(), data), callback)
    }

    // Target of the client's disconnect handler registered in connect.
    internal fun handleDisconnect(reason: String) {
        onDisconnect(reason)
    }

    // Order is room_type, then flow_id when set, then content; content may overwrite either key,
    // as evalutionMessage does with flow_id.
    private fun roomPayload(content: JsonObjectBuilder.() -> Unit = {}): JsonObject {
        return buildJsonObject {
            put("room_type", ROOM_TYPE)
            if (flowId.isNotEmpty()) {
                put("flow_id", flowId)
            }
            content()
        }
    }

    // {"data":{"error_code":3}} yields 3, while a missing data, a missing error_code or a
    // non-integer value yields null; a reply that is not a JSON object throws instead.
    private fun evalutionErrorCode(responseBody: String): Int? {
        return CymeraJson.instance.parseToJsonElement(responseBody)
            .jsonObject["data"]
            ?.jsonObject
            ?.get("error_code")
            ?.jsonPrimitive
            ?.intOrNull
    }
}
