/*
 * Turns a content URI that the user picked or pasted into upload data, and provides the chat text
 * field that accepts pasted content. readChatUploadSelection reads the content type first, then
 * the file name, which takes its extension from that type, and then the bytes. Android photo
 * picker URIs skip the resolver lookups and use the upload action's defaults. ChatInputTextEditor
 * keeps its own TextFieldState in step with the caller's text, reports each edit, and turns pasted
 * URI items into a PastePreviewState built from the same type and name helpers.
 */
package com.cymera.chatwidget.ui

import android.content.ClipDescription
import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.animateContentSize
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.content.consume
import androidx.compose.foundation.content.contentReceiver
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.input.TextFieldLineLimits
import androidx.compose.foundation.text.input.rememberTextFieldState
import androidx.compose.foundation.text.input.setTextAndPlaceCursorAtEnd
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.cymera.chatwidget.core.CymeraRuntime
import com.cymera.chatwidget.domain.model.PastePreviewState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Runs on Dispatchers.IO because the resolver lookups and the stream read both block. The whole
 * stream is read into memory, and if the resolver returns no stream, the !! throws to the caller.
 */
internal suspend fun readChatUploadSelection(
    context: Context,
    uri: Uri,
    action: ChatUploadAction,
): ChatUploadSelection = withContext(Dispatchers.IO) {
    val contentType = context.readChatUploadContentType(uri, action)
    val fileName = context.readChatUploadFileName(uri, contentType)
    val bytes = context.contentResolver.openInputStream(uri)!!.use { it.readBytes() }
    ChatUploadSelection(fileName = fileName, contentType = contentType, bytes = bytes)
}

private fun Context.readChatUploadContentType(
    uri: Uri,
    action: ChatUploadAction,
): String {
    // For any other URI, a null or empty type from the resolver, or an exception, falls back to
    // the action's default; for example, Video with a null type gives "video/mp4".
    if (isAndroidPickerUri(uri)) return action.defaultContentType()
    return runCatching { contentResolver.getType(uri).orEmpty() }.getOrDefault("")
        .ifEmpty { action.defaultContentType() }
}

private fun Context.readChatUploadFileName(
    uri: Uri,
    contentType: String,
): String {
    // Only the first row's DISPLAY_NAME is used. A null cursor, an empty cursor, a missing column,
    // a null value or any exception all end in the fallback name built from the URI.
    if (isAndroidPickerUri(uri)) return uri.fallbackChatUploadFileName(contentType)
    return runCatching {
        contentResolver.query(
            uri,
            arrayOf(OpenableColumns.DISPLAY_NAME),
            null,
            null,
            null,
        )?.use { cursor ->
            if (!cursor.moveToFirst()) return@use null
            val index = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
            if (index >= 0) cursor.getString(index) else null
        }.orEmpty()
    }.getOrDefault("").ifEmpty { uri.fallbackChatUploadFileName(contentType) }
}

/**
 * Only the text after the last slash of the last path segment is kept. "photo.jpg" stays as it is,
 * "1234" with "image/png" becomes "1234.png", and an empty segment with "video/mp4" becomes
 * "upload_<current millis>.mp4".
 */
private fun Uri.fallbackChatUploadFileName(contentType: String): String {
    val name = lastPathSegment.orEmpty().substringAfterLast("/")
    return when {
        name.contains(".") -> name
        name.isNotEmpty() -> name + contentType.chatUploadFileExtension()
        else -> "upload_${System.currentTimeMillis()}${contentType.chatUploadFileExtension()}"
    }
}

/**
 * Types outside this table, such as "application/octet-stream", give an empty extension, so those
 * fallback names carry none.
 */
private fun String.chatUploadFileExtension(): String {
    return when (this) {
        "image/jpeg" -> ".jpg"
        "image/png" -> ".png"
        "image/webp" -> ".webp"
        "image/gif" -> ".gif"
        "video/mp4" -> ".mp4"
        "video/quicktime" -> ".mov"
        else -> ""
    }
}

// Photo picker URIs are resolved from the upload action and the URI itself, without querying the resolver.
private fun isAndroidPickerUri(uri: Uri): Boolean {
    return uri.toString().startsWith("content://media/picker_get_content/")
}

private fun ChatUploadAction.defaultContentType(): String {
    return when (this) {
        // SearchSame shares the Image default.
        ChatUploadAction.SearchSame, ChatUploadAction.Image -> "image/jpeg"
        ChatUploadAction.Video -> "video/mp4"
        ChatUploadAction.Document -> "application/octet-stream"
    }
}

// A pasted or keyboard-committed item: the resolver's MIME type, else the clip's, picks the
// upload action whose type it matches, so anything that is not an image or a video is a document.
private fun Context.pastePreviewState(uri: Uri, description: ClipDescription): PastePreviewState {
    // A null type or an exception from the resolver falls back to the clip's first MIME type, or
    // to an empty string if there is none.
    val type = runCatching { contentResolver.getType(uri) }.getOrNull()
        ?: description.getMimeType(0).orEmpty()
    // Candidates are checked in order, Image, then Video, then Document, and the first whose
    // mimeType matches the resolved type wins; first throws if none of them matches.
    val action = listOf(ChatUploadAction.Image, ChatUploadAction.Video, ChatUploadAction.Document)
        .first { ClipDescription.compareMimeTypes(type, it.mimeType) }
    // The name lookup gets the resolved type, so a fallback name takes its extension from it.
    return PastePreviewState(action.msgType, uri.toString(), readChatUploadFileName(uri, type))
}

/**
 * Compose hands pasted or committed content only to a field with its own TextFieldState. The
 * field reports each edit as it is made, and a text that the caller sets itself (an inserted
 * emoji, the input cleared after sending) is put back into the field.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun ChatInputTextEditor(
    text: String,
    onTextChange: (String) -> Unit,
    singleLine: Boolean,
    placeholder: String,
    focusRequester: FocusRequester,
    onFocusChange: (Boolean) -> Unit,
    onPaste: (PastePreviewState) -> Unit,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    // The initial text is used only on the first composition; after that, the caller's text
    // reaches the field only through the SideEffect below.
    val fieldState = rememberTextFieldState(text)
    // Runs after every successful composition. The comparison stops an edit the user already made,
    // and already reported, from being written back and moving the cursor; only a differing caller
    // text replaces the field and puts the cursor at the end.
    SideEffect {
        if (fieldState.text.toString() != text) fieldState.setTextAndPlaceCursorAtEnd(text)
    }
    Box(modifier = modifier, contentAlignment = Alignment.CenterStart) {
        val textStyle = TextStyle(
            color = Color(0xFF1D2129),
            fontSize = 14.sp,
            lineHeight = 20.sp,
        )
        // inputTransformation passes each edit's full text to onTextChange and leaves the edit
        // unchanged. In contentReceiver, each clip item with a URI is consumed and sent to onPaste
        // on its own, so pasting two images calls it twice.
        BasicTextField(
            state = fieldState,
            modifier = Modifier
                .fillMaxWidth()
                .focusRequester(focusRequester)
                .onFocusChanged { onFocusChange(it.isFocused) }
                // Items with a URI open the paste preview; what is left, plain text, pastes as text.
                .contentReceiver { content ->
                    content.consume { item ->
                        val description = content.clipMetadata.clipDescription
                        item.uri?.also { onPaste(context.pastePreviewState(it, description)) } != null
                    }
                },
            inputTransformation = { onTextChange(asCharSequence().toString()) },
            textStyle = textStyle,
            lineLimits = if (singleLine) TextFieldLineLimits.SingleLine else TextFieldLineLimits.Default,
        )
        // The placeholder follows the caller's text, not the field's, so it stays visible until
        // the caller stores the text reported by onTextChange.
        if (text.isEmpty()) {
            Text(
                text = placeholder,
                color = Color(0xFFC9CDD4),
                style = TextStyle(
                    fontSize = 14.sp,
                    lineHeight = 20.sp,
                ),
            )
        }
    }
}
