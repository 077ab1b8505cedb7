/*
 * Contract with one argument-free method, play; NoopChatSoundNoticeController implements it by
 * doing nothing.
 */
package com.cymera.chatwidget.core

interface ChatSoundNoticeController {
    fun play()
}
