package com.cymera.chatwidget.ui

/** Introduction message content rendered by Android SDK. */
internal data class IntroductionMessageState(
    val title: String,
    val fields: List<IntroductionFieldState>,
)
