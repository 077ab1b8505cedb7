/*
 * Routes a push intent to its handler by reading and caching the app's target SDK level, then
 * either handing the intent and its type to a shared binder dispatcher or starting it as a
 * service. Failures are logged and swallowed rather than reported to the caller.
 */
package com.alibaba.sdk.android.push.oldagoo.dispatch;

import android.content.Context;
import android.content.Intent;

import com.alibaba.sdk.android.ams.common.logger.AmsLogger;

import dispatcher.BinderDispatcher;

import appinfo.TargetSdkVersion;

import binder.ContextBinder;

public class IntentDispatch {

    private static final AmsLogger LOGGER = AmsLogger.getLogger("IntentDispatch");
    /**
     * Created lazily on the first binder dispatch, then reused by every later call.
     */
    private static BinderDispatcher binderDispatcher;

    public static void dispatchIntent(Context context, Intent intent, String intentType) {
        boolean useBinder = false;
        if(context == null || intent == null) {
            LOGGER.e("dispatchIntent context or intent is null");
            return;
        }
        Context applicationContext = context.getApplicationContext();
        try {
            if(applicationContext != null) {
                // A value of -1 means the level has not been read yet, so the lookup happens only
                // until it is cached.
                if(TargetSdkVersion.value == -1) {
                    TargetSdkVersion.value = applicationContext.getApplicationInfo().targetSdkVersion;
                }
                // Apps targeting API 26 or later dispatch through the binder instead of starting the service
                if(TargetSdkVersion.value >= 26) {
                    useBinder = true;
                }
            }
            if(useBinder) {
                if(binderDispatcher == null) {
                    binderDispatcher = new BinderDispatcher(new ContextBinder(applicationContext));
                }
                binderDispatcher.dispatch(intentType, intent);
            } else {
                LOGGER.i("dispatchIntent start service ");
                applicationContext.startService(intent);
            }
        } catch (Exception e) {
            LOGGER.e("dispatchIntent method call with exception " + e.toString());
            e.printStackTrace();
        }
    }
}
