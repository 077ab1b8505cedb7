/*
 * Builds storage key strings under the "cymera_p" prefix. Token, token date, conversation,
 * new-user and user-info keys are scoped by plugin and, when given, by user. Guest id, project id
 * and unread count keys are scoped by plugin only, so every user of a plugin shares them.
 */
package com.cymera.chatwidget.data.local

/**
 * Holds no state: every key is plain concatenation, so the same arguments always give the same
 * key.
 */
object WebLocalKeys {
    private const val COMMON_KEY = "cymera_p"
    private const val TOKEN_KEY = "token"
    private const val TOKEN_DATE_KEY = "token_date"
    private const val CONVERSATION_KEY = "list"
    private const val NEW_USER_KEY = "n_u"
    private const val USER_INFO_KEY = "u_i"
    private const val GUEST_UUID_KEY = "g_uid"
    private const val PROJECT_ID_KEY = "p_xma_"
    private const val UNREAD_COUNT_KEY = "unread_num"

    fun tokenKey(pluginId: String, userId: String): String =
        scoped(pluginId, userId, TOKEN_KEY)

    fun tokenDateKey(pluginId: String, userId: String): String =
        scoped(pluginId, userId, TOKEN_DATE_KEY)

    fun conversationKey(pluginId: String, userId: String): String =
        scoped(pluginId, userId, CONVERSATION_KEY)

    fun newUserKey(pluginId: String, userId: String): String =
        scoped(pluginId, userId, NEW_USER_KEY)

    fun userInfoKey(pluginId: String, userId: String): String =
        scoped(pluginId, userId, USER_INFO_KEY)

    /**
     * For example, guestUuidKey("abc") gives "cymera_p_abc_g_uid" whatever the user.
     */
    fun guestUuidKey(pluginId: String): String = "${COMMON_KEY}_${pluginId}_$GUEST_UUID_KEY"

    fun projectIdKey(pluginId: String): String = "${COMMON_KEY}_${pluginId}_$PROJECT_ID_KEY"

    fun unreadCountKey(pluginId: String): String = "${COMMON_KEY}_${pluginId}_$UNREAD_COUNT_KEY"

    /**
     * With an empty userId the key is shared across users. For example, tokenKey("abc", "") gives
     * "cymera_p_abc_token" and tokenKey("abc", "u1") gives "cymera_p_abc_u1_token".
     */
    private fun scoped(pluginId: String, userId: String, suffix: String): String =
        if (userId.isEmpty()) {
            "${COMMON_KEY}_${pluginId}_$suffix"
        } else {
            "${COMMON_KEY}_${pluginId}_${userId}_$suffix"
        }
}
