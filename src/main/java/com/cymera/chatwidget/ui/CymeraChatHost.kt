package com.cymera.chatwidget.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier

import com.cymera.chatwidget.core.CymeraRuntime
import com.cymera.chatwidget.ui.theme.CymeraTheme

/**
 * The whole widget: the window while the chat is open, then the launcher. The launcher is drawn
 * last, so in Demo mode it sits above the open window.
 */
@Composable
internal fun CymeraChatHost(runtime: CymeraRuntime, modifier: Modifier = Modifier) {
    val state by runtime.state.collectAsState()
    CymeraTheme(state.widgetInfo.background_color) {
        CompositionLocalProvider(LocalChatLanguage provides chatLanguage(state)) {
            Box(modifier.fillMaxSize()) {
                if (state.isChatOpen) {
                    ChatWindow(runtime, state)
                }
                if (launcherVisible(state)) {
                    Launcher(runtime, state)
                }
            }
        }
    }
}
