/*
 * Draws the bottom-anchored chat panel and the layers stacked over it from one CymeraUiState
 * snapshot. ChatWindow reads the layout values, shows either the home page or the chat page, and
 * adds toasts and the optional popups on top. Each user action in a popup is passed back to
 * CymeraRuntime through a method reference.
 */
package com.cymera.chatwidget.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.cymera.chatwidget.core.ChatView
import com.cymera.chatwidget.core.CymeraRuntime
import com.cymera.chatwidget.core.CymeraUiState
import com.cymera.chatwidget.core.ToastItem

@Composable
fun ChatWindow(runtime: CymeraRuntime, state: CymeraUiState) {
    // One shape is built and reused for the shadow, clip and border, so all three follow the same
    // rounded outline.
    val layout = chatWindowLayoutState(state)
    val shape = RoundedCornerShape(
        topStart = layout.topStartCornerDp.dp,
        topEnd = layout.topEndCornerDp.dp,
        bottomEnd = layout.bottomEndCornerDp.dp,
        bottomStart = layout.bottomStartCornerDp.dp,
    )

    // The outer box fills the screen, and imePadding lifts its contents above the soft keyboard.
    // Children drawn later sit on top of earlier ones, so the toasts and popups cover the panel.
    Box(modifier = Modifier.fillMaxSize().imePadding()) {
        // Modifier order matters here: the shadow comes before the clip so it is not cut off, and
        // the clip comes before the background so the white fill takes the rounded corners.
        Box(
            Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth()
                .fillMaxHeight(layout.heightFraction)
                .shadow(layout.shadowElevationDp.dp, shape)
                .clip(shape)
                .background(Color.White)
                .border(1.dp, Color.White, shape),
        ) {
            Column(Modifier.fillMaxSize()) {
                // The view is chosen only by currentView, so every ChatView value must have a
                // branch here.
                when (state.currentView) {
                    ChatView.Home -> HomePage(runtime, state)
                    ChatView.Chat -> ChatPage(runtime, state)
                }
            }
        }

        ToastHost(state.toasts, Modifier.align(Alignment.TopCenter).padding(top = 25.dp))

        // Each overlay is shown only while its state field is non-null.
        state.customEntryPopup?.let {
            CustomEntryOverlay(it, runtime::dismissCustomEntryPopup)
        }

        state.pastePreview?.let {
            PastePreviewOverlay(it, runtime::confirmPastePreview, runtime::dismissPastePreview)
        }
    }
}

@Composable
private fun ToastHost(toasts: List<ToastItem>, modifier: Modifier = Modifier) {
    // An empty list returns early and draws no column at all.
    if (toasts.isEmpty()) return

    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        toasts.forEach { toast ->
            ToastRow(toast)
        }
    }
}

@Composable
private fun ToastRow(toast: ToastItem) {
    val presentation = toastPresentation(toast.type)
    val shape = RoundedCornerShape(4.dp)
    Row(
        Modifier
            .width(200.dp)
            .background(presentation.backgroundColor, shape)
            .border(1.dp, presentation.borderColor, shape)
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.Top,
    ) {
        Text(
            text = presentation.icon,
            color = presentation.contentColor,
            style = MaterialTheme.typography.bodySmall,
        )
        Spacer(Modifier.width(4.dp))
        Text(
            text = toast.text,
            color = presentation.contentColor,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}

/**
 * getValue fails for any key that is missing. Only "warning", "error" and "success" exist, so any
 * other type string throws NoSuchElementException while drawing.
 */
internal fun toastPresentation(type: String): ToastPresentation = TOAST_PRESENTATIONS.getValue(type)

private val TOAST_PRESENTATIONS = mapOf(
    "warning" to ToastPresentation(
        "!",
        Color(0xFFE6A23C),
        Color(0xFFFDF6EC),
        Color(0xFFFAECD8),
    ),
    "error" to ToastPresentation(
        "!",
        Color(0xFFF56C6C),
        Color(0xFFFEF0F0),
        Color(0xFFFDE2E2),
    ),
    "success" to ToastPresentation(
        "✓",
        Color(0xFF67C23A),
        Color(0xFFF0F9EB),
        Color(0xFFE1F3D8),
    ),
)

/**
 * The state argument is unused, so every state gets the same layout. 1f is the only Float
 * argument, so it is the height fraction and the panel fills the full height, while the five Int
 * arguments are all zero.
 */
internal fun chatWindowLayoutState(state: CymeraUiState): ChatWindowLayoutState {
    return ChatWindowLayoutState(1f, 0, 0, 0, 0, 0)
}
