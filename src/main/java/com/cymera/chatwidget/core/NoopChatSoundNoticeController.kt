/*
 * Stateless singleton whose play does nothing, so no sound is produced.
 */
package com.cymera.chatwidget.core

object NoopChatSoundNoticeController : ChatSoundNoticeController {
    override fun play() = Unit
}
