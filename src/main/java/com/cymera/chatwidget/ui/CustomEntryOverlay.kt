/*
 * Shows a custom entry popup as a modal layer: a dimmed full-screen backdrop with a centered card
 * holding either a remote image or plain text, plus a close button. The card's content comes from
 * the state derived from popup, whose isImage flag picks the branch. The only local state is
 * previewUrl. Tapping the image sets it, which stacks a darker full-screen preview over the card,
 * and tapping that preview clears it again.
 */
package com.cymera.chatwidget.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.cymera.chatwidget.domain.model.CustomEntryPopup

/**
 * Tapping the backdrop and pressing the close button both only call onDismiss, so the caller must
 * stop composing this overlay to actually hide it.
 */
@Composable
fun CustomEntryOverlay(
    popup: CustomEntryPopup,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val overlayState = customEntryOverlayState(popup)

    val language = LocalChatLanguage.current
    // Null means no preview is shown; a non-null value is the URL of the image being previewed.
    var previewUrl by remember { mutableStateOf<String?>(null) }
    // Its clickable catches taps that land outside the card, while the card's empty clickable
    // consumes taps inside it.
    Box(
        modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = 0.4f))
            .clickable(onClick = onDismiss),
        contentAlignment = Alignment.Center,
    ) {
        Card(
            shape = RoundedCornerShape(16.dp),
            modifier =
                Modifier
                    .widthIn(min = 200.dp, max = 300.dp)
                    // Swallows clicks so tapping the card does not dismiss the overlay
                    .clickable { },
        ) {
            Column(
                modifier = Modifier.padding(12.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // Only one of imageUrl or text is read, depending on isImage.
                if (overlayState.isImage) {
                    RemoteImage(
                        imageUrl = overlayState.imageUrl,
                        modifier =
                            Modifier
                                .widthIn(max = 300.dp)
                                .heightIn(max = 300.dp)
                                .clickable { previewUrl = overlayState.imageUrl },
                    )
                    // This gap appears only in the image branch and separates the image from the
                    // close button.
                    Spacer(Modifier.height(8.dp))
                } else {
                    Text(
                        text = overlayState.text,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }

                TextButton(
                    onClick = onDismiss,
                    modifier = Modifier.align(Alignment.CenterHorizontally),
                ) {
                    Text(chatText(language, "btn.close"))
                }
            }
        }

        // Declared after the Card in the same Box, so it draws above the card. Its own clickable
        // takes the tap, so a tap closes only the preview and leaves the overlay open.
        previewUrl?.let { url ->
            Box(
                modifier =
                    Modifier
                        .fillMaxSize()
                        .background(Color.Black.copy(alpha = 0.85f))
                        .clickable { previewUrl = null }
                        .padding(24.dp),
                contentAlignment = Alignment.Center,
            ) {
                ZoomablePreviewImage(
                    imageUrl = url,
                    maxWidth = 300.dp,
                    maxHeight = 300.dp,
                    modifier = Modifier.fillMaxSize(),
                )
            }
        }
    }
}
