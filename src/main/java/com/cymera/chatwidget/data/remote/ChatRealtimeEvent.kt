package com.cymera.chatwidget.data.remote

/**
 * Each value is the socket.io event name and the "event" field of /chat/chat-msg/event.
 */
enum class ChatRealtimeEvent(val value: String) {
    SendMessage("send-message"),
    JoinRoom("join-room"),
    LeaveRoom("leave-room"),
    ReadMessage("read-message"),
    OpenFrame("open-frame"),
    HumanService("human-service"),
    StreamStop("stream-stop"),
    Like("like"),
    Evalution("evalution")
}
