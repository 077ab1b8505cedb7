package com.cymera.chatwidget.ui

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.cymera.chatwidget.core.CymeraRuntime
import com.cymera.chatwidget.core.CymeraUiState
import com.cymera.chatwidget.ui.theme.LocalWidgetThemePalette
import kotlinx.coroutines.launch

private const val CHAT_INPUT_LOG_TAG: String = "CymeraChat"

/**
 * Chat input bar with the tool row, the text editor and the send button. When replies are
 * disabled, or the conversation is covered by the collection form, a single full-width button
 * is shown instead.
 */
@Composable
fun ChatInput(runtime: CymeraRuntime, state: CymeraUiState) {
    val context = LocalContext.current
    val palette = LocalWidgetThemePalette.current
    val language = LocalChatLanguage.current
    val inputStyle = chatInputStyleState()
    val scope = rememberCoroutineScope()
    var inputText by remember { mutableStateOf("") }
    var uploadMenuExpanded by remember { mutableStateOf(false) }
    var emojiPanelExpanded by remember { mutableStateOf(false) }
    var inputFocused by remember { mutableStateOf(false) }
    var pendingUploadAction by remember { mutableStateOf<ChatUploadAction?>(null) }
    val focusRequester = remember { FocusRequester() }
    // canSend ignores surrounding whitespace, so whitespace-only input cannot be sent. hasText
    // uses the raw text, so typing a single space still switches to the two-row layout.
    val canSend = inputText.trim().isNotEmpty()
    val hasText = inputText.isNotEmpty()
    val containerStyle = chatInputContainerStyleState(hasText)
    val uploadActions = chatInputUploadActions(state)
    val uploadEnabled = chatInputUploadEnabled(state)
    val documentLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri: Uri? ->
        val action = pendingUploadAction
        // The picker returns only a URI, so the upload action chosen before launch is read from
        // pendingUploadAction here. It is cleared on every result, including a cancelled pick
        // (null URI), so a stale action can never attach to a later pick.
        pendingUploadAction = null
        if (uri != null && action != null) {
            scope.launch { runtime.uploadDocument(context, uri, action) }
        }
    }

    // Disabled replies take precedence over the collection cover. All state and the launcher are
    // created above these early returns, so typed text and a pending upload stay remembered while
    // a replacement button is shown.
    if (chatInputShowsDisableReply(state)) {
        Button(onClick = {}, modifier = Modifier.fillMaxWidth(), enabled = false) {
            Text(chatText(language, "tips.disableReply"))
        }
        return
    }
    if (chatInputCoversByCollection(state)) {
        Button(onClick = runtime::openCollectionFromButton, modifier = Modifier.fillMaxWidth()) {
            Text(chatText(language, "btn.collectionBtn"))
        }
        return
    }

    val shape = RoundedCornerShape(containerStyle.cornerRadiusDp.dp)
    // A non-null fixedHeightDp overrides minHeightDp entirely.
    val heightModifier = if (containerStyle.fixedHeightDp != null) {
        Modifier.height(containerStyle.fixedHeightDp.dp)
    } else {
        Modifier.heightIn(min = containerStyle.minHeightDp.dp)
    }
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .then(heightModifier)
            .clip(shape)
            .background(Color.White)
            .border(1.dp, if (inputFocused) palette.active else Color(0xFFEAEFF5), shape)
            .padding(
                start = containerStyle.paddingStartDp.dp,
                top = containerStyle.paddingTopDp.dp,
                end = containerStyle.paddingEndDp.dp,
                bottom = containerStyle.paddingBottomDp.dp
            ),
        verticalArrangement = if (hasText) Arrangement.spacedBy(inputStyle.leftToolGapDp.dp) else Arrangement.Center
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Single-row layout while empty: tools, editor and send button share one line.
            if (!hasText) {
                // The tool row and send button appear in one of two places depending on hasText.
                // Keep the two call sites' arguments in sync.
                ChatInputToolRow(
                    inputStyle,
                    uploadActions,
                    uploadEnabled,
                    uploadMenuExpanded,
                    language,
                    { expanded: Boolean -> uploadMenuExpanded = expanded },
                    runtime::handleClickUploadButton,
                    { action: ChatUploadAction ->
                        pendingUploadAction = action
                        documentLauncher.launch(arrayOf("*/*"))
                    },
                    emojiPanelExpanded,
                    { expanded: Boolean -> emojiPanelExpanded = expanded },
                    { emoji: String ->
                        inputText += emoji
                        // Close the panel and return focus to the editor so typing can continue
                        // after the emoji is inserted.
                        emojiPanelExpanded = false
                        focusRequester.requestFocus()
                    }
                )
                Spacer(Modifier.width(inputStyle.leftToolGapDp.dp))
            }
            ChatInputTextEditor(
                inputText,
                { inputText = it },
                false,
                chatText(language, "placeholder.input"),
                focusRequester,
                { focused: Boolean ->
                    inputFocused = focused
                    // Focusing the editor closes the emoji panel, so the panel and the editor
                    // focus are never both active.
                    if (focused) {
                        emojiPanelExpanded = false
                    }
                },
                if (hasText) {
                    // Full width in two-row mode, capped at textMaxHeightDp. In single-row mode,
                    // the editor takes the space left beside the tools and send button.
                    Modifier.fillMaxWidth().heightIn(max = containerStyle.textMaxHeightDp.dp)
                } else {
                    Modifier.weight(1f).padding(horizontal = 4.dp)
                }
            )
            if (!hasText) {
                ChatInputSendButton(
                    canSend,
                    state.isStreamSending,
                    palette.normal,
                    runtime::requestStopStream,
                    {
                        runtime.sendFromCompose(inputText)
                        // Clearing the text sets hasText to false, which collapses the bar back to
                        // the single-row layout. The untrimmed text is what gets handed to
                        // sendFromCompose.
                        inputText = ""
                    },
                    inputStyle.sendButtonSizeDp
                )
            }
        }
        // Two-row layout once text is entered: tools and send button move below the editor.
        if (hasText) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically
            ) {
                ChatInputToolRow(
                    inputStyle,
                    uploadActions,
                    uploadEnabled,
                    uploadMenuExpanded,
                    language,
                    { expanded: Boolean -> uploadMenuExpanded = expanded },
                    runtime::handleClickUploadButton,
                    { action: ChatUploadAction ->
                        pendingUploadAction = action
                        documentLauncher.launch(arrayOf("*/*"))
                    },
                    emojiPanelExpanded,
                    { expanded: Boolean -> emojiPanelExpanded = expanded },
                    { emoji: String ->
                        inputText += emoji
                        emojiPanelExpanded = false
                        focusRequester.requestFocus()
                    }
                )
                // Takes up the remaining width so the send button sits at the end of the row.
                Spacer(Modifier.weight(1f))
                ChatInputSendButton(
                    canSend,
                    state.isStreamSending,
                    palette.normal,
                    runtime::requestStopStream,
                    {
                        runtime.sendFromCompose(inputText)
                        inputText = ""
                    },
                    inputStyle.sendButtonSizeDp
                )
            }
        }
    }
}
