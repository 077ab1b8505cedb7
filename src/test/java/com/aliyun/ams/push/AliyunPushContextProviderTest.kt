package com.aliyun.ams.push

import android.app.Activity
import android.app.Application
import appcontext.ApplicationContextHolder
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

// Plays the push side, which asks the policy whether to show a notification.
@RunWith(RobolectricTestRunner::class)
class AliyunPushContextProviderTest {
    private val app: Application = RuntimeEnvironment.getApplication()

    @Test
    fun providerPublishesTheApplicationAndItsPolicyHidesNotificationsWhileAnActivityIsStarted() {
        // Android creates the provider at process start; Robolectric does so only when asked.
        Robolectric.setupContentProvider(AliyunPushContextProvider::class.java)
        assertSame(app, ApplicationContextHolder.applicationContext)
        val policy = AliyunPushNotificationPolicy.install(app)
        assertFalse(policy.shouldShowNotification())
        assertTrue(policy.setEnabled(true))
        assertTrue(policy.shouldShowNotification())
        val activity = Robolectric.buildActivity(Activity::class.java).setup()
        assertFalse(policy.shouldShowNotification())
        activity.pause().stop()
        assertTrue(policy.shouldShowNotification())
    }

    @Test
    fun policyCountsEachStartedActivityOnceInstalledAndFollowsTheFlag() {
        val policy = AliyunPushNotificationPolicy.install(app)
        assertSame(policy, AliyunPushNotificationPolicy.install(app))
        policy.setEnabled(true)
        val first = Robolectric.buildActivity(Activity::class.java).setup()
        val second = Robolectric.buildActivity(Activity::class.java).setup()
        first.pause().stop()
        assertFalse(policy.shouldShowNotification())
        policy.onActivityStopped(Robolectric.buildActivity(Activity::class.java).get())
        assertFalse(policy.shouldShowNotification())
        second.pause().stop()
        assertTrue(policy.shouldShowNotification())
        policy.setEnabled(false)
        assertFalse(policy.shouldShowNotification())
    }
}
