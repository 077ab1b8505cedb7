/*
 * Sends a promotional card's normalized email, with the session auth and configured flowId, to the
 * repository.
 */
package com.cymera.chatwidget.core

import com.cymera.chatwidget.data.remote.RealtimeAuthParams

internal fun CymeraRuntime.submitPromotionalCardUpdate(auth: RealtimeAuthParams, normalizedEmail: String) {
    repository.updateUserInfoByPromotionalCard(
        auth,
        normalizedEmail,
        config.setting.flowId
    )
}
