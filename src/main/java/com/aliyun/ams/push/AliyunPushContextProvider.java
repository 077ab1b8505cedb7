/*
 * Installs the push notification policy for the application context when the provider is created,
 * then stores that context in ApplicationContextHolder for other code to read. onCreate returns
 * true, so the provider counts as started. Every data operation is a stub that returns null or
 * zero, so queries, inserts, updates and deletes through this provider change nothing.
 */
package com.aliyun.ams.push;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import appcontext.ApplicationContextHolder;

public final class AliyunPushContextProvider extends ContentProvider {
    @Override
    public boolean onCreate() {
        Context context = getContext().getApplicationContext();
        AliyunPushNotificationPolicy.install(context);
        if (context == null) {
            throw new IllegalArgumentException("null applicationContext!");
        }
        ApplicationContextHolder.applicationContext = context;
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
