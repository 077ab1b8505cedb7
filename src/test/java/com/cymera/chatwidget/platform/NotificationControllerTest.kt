package com.cymera.chatwidget.platform

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import com.cymera.chatwidget.core.ChatNotification
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NotificationControllerTest {
    @Test
    fun showPostsOneNotificationThatTheNextReplaces() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val controller = NotificationController(app)
        controller.show(ChatNotification("first", ""))
        controller.show(ChatNotification("second", ""))
        val manager = app.getSystemService(NotificationManager::class.java)!!
        assertEquals("Cymera Chat", manager.getNotificationChannel("cymera_chat").name)
        val posted = shadowOf(manager).allNotifications
        assertEquals(listOf("second"), posted.map { it.extras.getString(Notification.EXTRA_TITLE) })
    }

    @Test
    fun permissionsAndSwitchesBlockNotifications() {
        assertFalse(canShowCymeraNotification(33, postNotificationsPermissionGranted = false, notificationsEnabled = true, channelImportance = null))
        assertFalse(canShowCymeraNotification(26, postNotificationsPermissionGranted = false, notificationsEnabled = false, channelImportance = null))
        assertFalse(canShowCymeraNotification(26, true, true, NotificationManager.IMPORTANCE_NONE))
        assertTrue(canShowCymeraNotification(32, false, true, NotificationManager.IMPORTANCE_LOW))
        assertTrue(canShowCymeraNotification(35, true, true, null))
    }
}
