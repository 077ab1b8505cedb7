/*
 * Shows a confirmation dialog that previews pasted content before it is sent. Images and videos
 * are drawn by wrapped Android views, and any other type shows only its file name. The Send and
 * Cancel buttons hand off to caller callbacks, and PastePreviewContent chooses the preview by
 * comparing the state's msgType with MessageType values.
 */
package com.cymera.chatwidget.ui

import android.net.Uri
import android.widget.ImageView
import android.widget.VideoView
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import com.cymera.chatwidget.domain.model.MessageType
import com.cymera.chatwidget.domain.model.PastePreviewState

@Composable
internal fun PastePreviewOverlay(
    preview: PastePreviewState,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
) {
    // The language comes from the LocalChatLanguage composition local, and chatText turns it and a
    // key into each button label.
    val language = LocalChatLanguage.current
    // onDismissRequest is empty, so outside taps and back presses leave the dialog open and only
    // the two buttons can end it.
    AlertDialog(
        onDismissRequest = { /* prevent dismiss here */ },
        confirmButton = {
            TextButton(onClick = onConfirm) {
                Text(chatText(language, "btn.send"))
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) {
                Text(chatText(language, "btn.cancel"))
            }
        },
        title = null,
        text = {
            PastePreviewContent(preview)
        },
    )
}

@Composable
private fun PastePreviewContent(preview: PastePreviewState) {
    // Any msgType that matches neither the Image nor the Video value, including unknown ones,
    // falls through to the file-name view.
    when (preview.msgType) {
        MessageType.Image.value -> PasteImagePreview(preview.previewUri)
        MessageType.Video.value -> PasteVideoPreview(preview.previewUri)
        else -> PasteAttachmentPreview(preview.fileName)
    }
}

@Composable
private fun PasteImagePreview(previewUri: String) {
    // factory sets the URI once, when the view is created, and update sets it again on
    // recomposition so a changed previewUri replaces the image.
    AndroidView(
        factory = { ctx ->
            ImageView(ctx).apply {
                scaleType = ImageView.ScaleType.FIT_CENTER
                setImageURI(Uri.parse(previewUri))
            }
        },
        update = { imageView ->
            imageView.setImageURI(Uri.parse(previewUri))
        },
        modifier = Modifier
            .fillMaxWidth()
            .height(220.dp),
    )
}

@Composable
private fun PasteVideoPreview(previewUri: String) {
    AndroidView(
        factory = { ctx ->
            VideoView(ctx).apply {
                setVideoURI(Uri.parse(previewUri))
                // Seeking to 1 ms gives the VideoView a frame to display, since nothing here calls
                // start().
                seekTo(1)
            }
        },
        update = { videoView ->
            videoView.setVideoURI(Uri.parse(previewUri))
            videoView.seekTo(1)
        },
        modifier = Modifier
            .fillMaxWidth()
            .height(220.dp),
    )
}

@Composable
private fun PasteAttachmentPreview(fileName: String) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(96.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = fileName,
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}
