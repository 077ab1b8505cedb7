package com.cymera.chatwidget.data.local

private object LocalCacheKeys {
    const val CHAT_USER_ID_KEY = "chat_user_id"
}
