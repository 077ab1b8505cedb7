/*
 * Posts one chat notification, but only after checking runtime permission, app-level enablement
 * and channel importance. show first creates the channel, then reads live system state into
 * canShowCymeraNotification. Only if that returns true does it build a notification whose tap
 * opens the app's launch activity. Every notify call uses the same fixed id, so each new
 * notification replaces the previous one instead of stacking.
 */
package com.cymera.chatwidget.platform

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import com.cymera.chatwidget.core.ChatNotification
import com.cymera.chatwidget.core.ChatNotificationController

internal class NotificationController(private val context: Context) : ChatNotificationController {
    companion object {
        const val CHANNEL_ID = "cymera_chat"
        private const val NOTIFICATION_ID = 1
        /**
         * A fixed request code combined with FLAG_UPDATE_CURRENT reuses one PendingIntent slot and
         * refreshes its intent on each show.
         */
        private const val REQUEST_CODE = 1
    }

    /**
     * Channels exist only from API 26 (O). Recreating an existing id only updates its name and
     * description and keeps the importance the user chose, so calling this on every show is fine.
     */
    fun ensureChannel() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val channel = NotificationChannel(
            CHANNEL_ID,
            "Cymera Chat",
            NotificationManager.IMPORTANCE_DEFAULT,
        )
        val manager = context.getSystemService(NotificationManager::class.java)
        manager?.createNotificationChannel(channel)
    }

    override fun show(notification: ChatNotification) {
        // This runs before channelImportance so the channel already exists on first use. A missing
        // channel yields null, which the gate does not treat as blocked.
        ensureChannel()
        val notificationManager = context.getSystemService(NotificationManager::class.java)
        // All system state is read here, so the decision function stays pure and can be driven by
        // plain values.
        if (
            !canShowCymeraNotification(
                sdkInt = Build.VERSION.SDK_INT,
                postNotificationsPermissionGranted = postNotificationsPermissionGranted(),
                notificationsEnabled = notificationsEnabled(notificationManager!!),
                channelImportance = channelImportance(notificationManager),
            )
        ) {
            return
        }
        // This is null when the package has no launcher activity, and the notification is then
        // posted with no tap action.
        val launchIntent = context.packageManager.getLaunchIntentForPackage(context.packageName)
        val pendingIntent =
            launchIntent?.let {
                PendingIntent.getActivity(
                    context,
                    REQUEST_CODE,
                    it,
                    PendingIntent.FLAG_UPDATE_CURRENT or immutablePendingIntentFlag(),
                )
            }
        val builder =
            notificationBuilder()
                .setSmallIcon(context.applicationInfo.icon)
                .setContentTitle(notification.title)
                .setAutoCancel(true)
        if (pendingIntent != null) {
            builder.setContentIntent(pendingIntent)
        }
        notificationManager.notify(NOTIFICATION_ID, builder.build())
    }

    /**
     * Before API 33 (TIRAMISU) posting needs no runtime permission, so this reports it as granted.
     */
    private fun postNotificationsPermissionGranted(): Boolean =
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            true
        } else {
            context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED
        }

    private fun notificationsEnabled(notificationManager: NotificationManager): Boolean =
        notificationManager.areNotificationsEnabled()

    /**
     * This returns null below API 26 or when the channel is absent. The gate only blocks on
     * IMPORTANCE_NONE, so null lets the notification through.
     */
    private fun channelImportance(notificationManager: NotificationManager): Int? =
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            null
        } else {
            notificationManager.getNotificationChannel(CHANNEL_ID)?.importance
        }

    /**
     * From API 26 the builder must name the channel so the notification lands in the one created
     * above.
     */
    private fun notificationBuilder(): Notification.Builder =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Notification.Builder(context, CHANNEL_ID)
        } else {
            @Suppress("DEPRECATION")
            Notification.Builder(context)
        }

    private fun immutablePendingIntentFlag(): Int = PendingIntent.FLAG_IMMUTABLE
}

/**
 * Each check applies only from the API level where that setting exists. Example: sdkInt 34 with
 * permission granted, notifications enabled and IMPORTANCE_DEFAULT returns true; changing only the
 * importance to IMPORTANCE_NONE returns false at the third check.
 */
internal fun canShowCymeraNotification(
    sdkInt: Int,
    postNotificationsPermissionGranted: Boolean,
    notificationsEnabled: Boolean,
    channelImportance: Int?,
): Boolean {
    if (sdkInt >= Build.VERSION_CODES.TIRAMISU && !postNotificationsPermissionGranted) {
        return false
    }
    // areNotificationsEnabled is consulted from API 24 (N), so below that the flag is ignored.
    if (sdkInt >= Build.VERSION_CODES.N && !notificationsEnabled) {
        return false
    }
    if (sdkInt >= Build.VERSION_CODES.O && channelImportance == NotificationManager.IMPORTANCE_NONE) {
        return false
    }
    return true
}
