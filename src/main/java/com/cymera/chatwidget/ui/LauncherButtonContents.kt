/*
 * Provides two row slots for launcher buttons: one shows only the header close icon in
 * WIDGET_ICON_COLOR, the other only the localized btn.openLine text.
 */
package com.cymera.chatwidget.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Text button contents of the launcher.
object LauncherButtonContents {

    internal val closeButtonIcon: @Composable RowScope.() -> Unit = {
        WidgetIcon(linePageHeaderCloseIconState(), WIDGET_ICON_COLOR)
    }

    internal val openLineButtonText: @Composable RowScope.() -> Unit = {
        Text(chatText(LocalChatLanguage.current, "btn.openLine"))
    }
}
