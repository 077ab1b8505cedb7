package com.cymera.chatwidget.data.local

// Builds the conversation store name; non-"user" types with a token get the token appended.
object ConversationStoreNameFactory {
    fun create(pluginId: String, userId: String, userType: String, token: String): String {
        val baseKey = WebLocalKeys.conversationKey(pluginId, userId)
        // An empty token keeps the base key, even for non-user types.
        return if (userType == "user" || token.isEmpty()) {
            baseKey
        } else {
            "${baseKey}_$token"
        }
    }
}
