/*
 * Decides whether a notification should be shown: only when no activity of the app is started and
 * the stored enabled flag is true. It follows activity lifecycle callbacks on the Application,
 * keeping an identity set of started activities and a visible flag derived from it. The enabled
 * flag lives in private shared preferences and reads as false until setEnabled writes it.
 */
package com.aliyun.ams.push;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

final class AliyunPushNotificationPolicy implements Application.ActivityLifecycleCallbacks {
    private static final String PREFERENCES = "aliyun_push_notification_policy";
    private static final String ENABLED = "authenticated_notifications_enabled";
    private static AliyunPushNotificationPolicy instance;
    private final Application application;
    /**
     * Keyed by identity, so a stop removes exactly the instance that started, whatever its equals
     * method does.
     */
    private final Set<Activity> started = Collections.newSetFromMap(new IdentityHashMap<>());
    private volatile boolean visible;

    public static synchronized AliyunPushNotificationPolicy install(Context context) {
        Application application = (Application) context.getApplicationContext();
        // A new policy is built only for a different application, and each construction registers
        // another set of callbacks; repeated calls with the same application reuse one instance.
        if (instance == null || instance.application != application) instance = new AliyunPushNotificationPolicy(application);
        return instance;
    }

    private AliyunPushNotificationPolicy(Application application) {
        this.application = application;
        application.registerActivityLifecycleCallbacks(this);
    }

    public boolean setEnabled(boolean value) {
        // commit writes synchronously and returns whether the write succeeded, which is what
        // setEnabled reports.
        return application.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit()
                .putBoolean(ENABLED, value)
                .commit();
    }

    public boolean shouldShowNotification() {
        return !visible && application.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getBoolean(ENABLED, false);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        started.add(activity);
        visible = true;
    }

    @Override
    public void onActivityStopped(Activity activity) {
        started.remove(activity);
        // Visible stays true while any other started activity remains: with A and B started,
        // stopping A leaves it true until B stops.
        visible = !started.isEmpty();
    }

    @Override public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}
    @Override public void onActivityResumed(Activity activity) {}
    @Override public void onActivityPaused(Activity activity) {}
    @Override public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}
    @Override public void onActivityDestroyed(Activity activity) {}
}
