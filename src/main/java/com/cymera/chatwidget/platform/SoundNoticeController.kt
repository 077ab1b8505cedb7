/*
 * Plays the device's default notification sound once. If no ringtone can be obtained for that URI,
 * nothing plays.
 */
package com.cymera.chatwidget.platform

import android.content.Context
import android.media.RingtoneManager

import com.cymera.chatwidget.core.ChatSoundNoticeController

internal class SoundNoticeController(private val context: Context) : ChatSoundNoticeController {
    override fun play() {
        val uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
        RingtoneManager.getRingtone(context, uri)?.play()
    }
}
