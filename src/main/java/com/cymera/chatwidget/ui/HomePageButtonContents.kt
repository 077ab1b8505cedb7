/*
 * Supplies the row contents of two home page buttons; both lay out the same icon, a 6 dp gap and
 * white text, and differ only in which localized string key they look up.
 */
package com.cymera.chatwidget.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

// Button contents of the home page.
object HomePageButtonContents {

    /**
     * The label is read through LocalChatLanguage, so it follows whatever language that
     * composition local provides where the button is composed.
     */
    internal val contactUsButton: @Composable RowScope.() -> Unit = {
        WidgetIcon(homeEnterChatIconState(), Color.White)
        Spacer(Modifier.width(6.dp))
        Text(
            text = chatText(LocalChatLanguage.current, "tips.contactUs"),
            color = Color.White,
        )
    }

    internal val enterChatButton: @Composable RowScope.() -> Unit = {
        WidgetIcon(homeEnterChatIconState(), Color.White)
        Spacer(Modifier.width(6.dp))
        Text(
            text = chatText(LocalChatLanguage.current, "btn.enterChat"),
            color = Color.White,
        )
    }
}
