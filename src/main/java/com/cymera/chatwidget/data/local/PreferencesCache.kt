package com.cymera.chatwidget.data.local

import android.content.Context

class PreferencesCache(context: Context) {
    val store: LocalStringStore = run {
        // applicationContext keeps an Activity from being held by the store.
        val sharedPreferences = context.applicationContext.getSharedPreferences("cymera_chat", Context.MODE_PRIVATE)
        SharedPreferencesStringStore(sharedPreferences)
    }
}
