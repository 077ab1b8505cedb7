/*
 * Holds a toast's icon and the Compose colors for its content, background and border.
 */
package com.cymera.chatwidget.ui

import androidx.compose.ui.graphics.Color

data class ToastPresentation(
    val icon: String,
    val contentColor: Color,
    val backgroundColor: Color,
    val borderColor: Color,
)
