/*
 * Renders the chat widget's message composer in Jetpack Compose and turns UI state into what the
 * composer may show. ChatInput reads CymeraUiState through the small internal helpers at the
 * bottom of the file and picks one of three layouts: a disabled notice button, a collection-form
 * button, or the editor with its tools. Typed text, menu flags and the pending upload action live
 * in remembered state inside ChatInput. They flow down to ChatInputToolRow, the editor and
 * ChatInputSendButton as values and callbacks, and sends, stream stops, uploads and pastes go back
 * up to CymeraRuntime. Icons are painted on a Canvas by SscTextBoxIcon, which dispatches on
 * ChatInputIconType to DrawScope helpers that scale every coordinate with the canvas size.
 */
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
import com.cymera.chatwidget.api.ChatMode
import com.cymera.chatwidget.domain.model.collectionType
import com.cymera.chatwidget.domain.model.coverInputByCollection
import com.cymera.chatwidget.domain.model.enabledCollect
import com.cymera.chatwidget.domain.model.requiredCollect
import com.cymera.chatwidget.ui.theme.LocalWidgetThemePalette
import kotlinx.coroutines.launch
import androidx.compose.foundation.layout.Box
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.sp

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
    // Every remember below runs before the early returns further down, so typed text, menu flags
    // and the pending upload action survive while the bar is temporarily replaced by a notice or
    // collection button.
    var inputText by remember { mutableStateOf("") }
    var uploadMenuExpanded by remember { mutableStateOf(false) }
    var emojiPanelExpanded by remember { mutableStateOf(false) }
    var inputFocused by remember { mutableStateOf(false) }
    var pendingUploadAction by remember { mutableStateOf<ChatUploadAction?>(null) }
    val focusRequester = remember { FocusRequester() }
    // canSend trims but hasText does not, so whitespace-only input such as "  " switches to the
    // two-row layout while the send button stays disabled.
    val canSend = inputText.trim().isNotEmpty()
    val hasText = inputText.isNotEmpty()
    val containerStyle = chatInputContainerStyleState(hasText)
    val uploadActions = chatInputUploadActions(state)
    val uploadEnabled = chatInputUploadEnabled(state)
    // The picker result carries only a Uri, so the chosen upload action is parked in
    // pendingUploadAction before launch and read back here.
    val documentLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri: Uri? ->
        val action = pendingUploadAction
        // Cleared before the null check so a cancelled pick, which delivers a null uri, never
        // leaves a stale action for the next launch.
        pendingUploadAction = null
        if (uri != null && action != null) {
            // Runs in the scope from rememberCoroutineScope, which is cancelled if ChatInput
            // leaves the composition.
            scope.launch { runtime.uploadDocument(context, uri, action) }
        }
    }

    // Disable-reply is checked first, so when replies are disabled and the collection form also
    // covers input, only the disabled notice is shown.
    if (chatInputShowsDisableReply(state)) {
        Button(onClick = {}, modifier = Modifier.fillMaxWidth(), enabled = false) {
            Text(chatText(language, "tips.disableReply"))
        }
        return
    }
    if (chatInputCoversByCollection(state)) {
        // The collection button replaces the whole input; no text or tools are composed behind it.
        Button(onClick = runtime::openCollectionFromButton, modifier = Modifier.fillMaxWidth()) {
            Text(chatText(language, "btn.collectionBtn"))
        }
        return
    }

    val shape = RoundedCornerShape(containerStyle.cornerRadiusDp.dp)
    // The container style's first argument is 48 when empty and null once text exists, so an empty
    // bar has a fixed height and a bar with text grows from a minimum height.
    val heightModifier = if (containerStyle.fixedHeightDp != null) {
        Modifier.height(containerStyle.fixedHeightDp.dp)
    } else {
        Modifier.heightIn(min = containerStyle.minHeightDp.dp)
    }
    // The clip comes before background and border so both follow the rounded shape, and the border
    // switches to the palette's active colour while the editor has focus.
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
                // Arguments are positional and mirror the second ChatInputToolRow call below. Both
                // call sites must stay in step, because the row moves between them when hasText
                // flips.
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
                        // Gives the editor focus back after the panel closes, so typing can
                        // continue straight away.
                        focusRequester.requestFocus()
                    }
                )
                Spacer(Modifier.width(inputStyle.leftToolGapDp.dp))
            }
            // The editor's state is hoisted: it shows inputText and reports each edit back through
            // the lambda, so sends and emoji inserts can read and clear the same value.
            ChatInputTextEditor(
                inputText,
                { inputText = it },
                false,
                chatText(language, "placeholder.input"),
                focusRequester,
                { focused: Boolean ->
                    inputFocused = focused
                    // Gaining focus closes the emoji panel; losing focus leaves it as it is.
                    if (focused) {
                        emojiPanelExpanded = false
                    }
                },
                runtime::showPastePreview,
                if (hasText) {
                    // With text the editor takes the full row and is capped at the container's
                    // text max height. Empty, it shares the row by weight with the tools and the
                    // send button.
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
                        // Sends the untrimmed text and then clears it. Clearing flips hasText to
                        // false and returns the bar to the single-row layout.
                        runtime.sendFromCompose(inputText)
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
                // The weighted spacer pushes the send button to the row's right edge.
                Spacer(Modifier.weight(1f))
                ChatInputSendButton(
                    canSend,
                    state.isStreamSending,
                    palette.normal,
                    runtime::requestStopStream,
                    {
                        // Same send-and-clear as in the single-row layout; the two send callbacks
                        // must match.
                        runtime.sendFromCompose(inputText)
                        inputText = ""
                    },
                    inputStyle.sendButtonSizeDp
                )
            }
        }
    }
}

@Composable
private fun ChatInputToolRow(
    style: ChatInputStyleState,
    uploadActions: List<ChatUploadAction>,
    uploadEnabled: Boolean,
    uploadMenuExpanded: Boolean,
    language: String,
    onUploadMenuExpandedChange: (Boolean) -> Unit,
    onUploadButtonClick: () -> Unit,
    onUploadAction: (ChatUploadAction) -> Unit,
    emojiMenuExpanded: Boolean,
    onEmojiMenuExpandedChange: (Boolean) -> Unit,
    onEmojiSelected: (String) -> Unit,
) {
    // The upload button is composed only when at least one upload action is visible, and the emoji
    // button only when the style enables it.
    Row(
        horizontalArrangement = Arrangement.spacedBy(style.leftToolGapDp.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (uploadActions.isNotEmpty()) {
            // Each button sits in its own Box with its DropdownMenu, so each menu anchors to its
            // own button.
            Box(contentAlignment = Alignment.TopStart) {
                // Opens the upload menu when uploads are enabled, otherwise defers to the plain button click.
                val toggleUploadMenu = remember(uploadEnabled, onUploadMenuExpandedChange, onUploadButtonClick) {
                    {
                        if (uploadEnabled) onUploadMenuExpandedChange(true) else onUploadButtonClick()
                    }
                }
                ChatInputToolButton(style.toolIconSizeDp, toggleUploadMenu, ChatInputIcons.uploadIcon)
                val uploadMenuDismiss = remember(onUploadMenuExpandedChange) { { onUploadMenuExpandedChange(false) } }
                // Expansion is owned by the caller; dismissing only reports false, and the
                // caller's state closes the menu.
                DropdownMenu(expanded = uploadMenuExpanded, onDismissRequest = uploadMenuDismiss) {
                    chatInputToolRowMenuItems(uploadActions, onUploadMenuExpandedChange, onUploadAction, language)
                }
            }
        }
        if (style.showEmojiButton) {
            Box(contentAlignment = Alignment.TopStart) {
                val openEmojiMenu = remember(onEmojiMenuExpandedChange) { { onEmojiMenuExpandedChange(true) } }
                ChatInputToolButton(style.toolIconSizeDp, openEmojiMenu, ChatInputIcons.emojiIcon)
                val emojiMenuDismiss = remember(onEmojiMenuExpandedChange) { { onEmojiMenuExpandedChange(false) } }
                DropdownMenu(
                    expanded = emojiMenuExpanded,
                    onDismissRequest = emojiMenuDismiss,
                    modifier = Modifier
                        .width(style.emojiPanelWidthDp.dp)
                        .height(style.emojiPanelHeightDp.dp)
                        .background(Color.White),
                ) {
                    EmojiPanel(style, onEmojiSelected)
                }
            }
        }
    }
}

// Dropdown entries for the upload actions; picking one closes the menu before handing the action on.
@Composable
private fun ColumnScope.chatInputToolRowMenuItems(
    uploadActions: List<ChatUploadAction>,
    onExpandedChange: (Boolean) -> Unit,
    onPick: (ChatUploadAction) -> Unit,
    languageCode: String,
) {
    // Items follow the order of uploadActions, which is the enum's declaration order after
    // filtering.
    uploadActions.forEach { action ->
        val handleClick = remember(onExpandedChange, onPick, action) {
            {
                // The menu is closed before onPick runs, and onPick starts the document picker.
                onExpandedChange(false)
                onPick(action)
            }
        }
        DropdownMenuItem(
            text = { Text(chatUploadActionLabel(action, languageCode)) },
            leadingIcon = {
                SscTextBoxIcon(
                    ChatInputIconState(action.iconType, action.iconSizeDp),
                    Color(0xFF4E5969),
                )
            },
            onClick = handleClick,
        )
    }
}

@Composable
private fun ChatInputSendButton(
    canSend: Boolean,
    isStreamSending: Boolean,
    paletteColor: Color,
    onStopStream: () -> Unit,
    onSend: () -> Unit,
    sizeDp: Int,
) {
    // Priority: while a stream is sending, a tap always stops it, even if text is present. Only
    // when nothing is streaming does a tap send, and then only if canSend.
    Button(
        onClick = remember(onStopStream, isStreamSending, canSend, onSend) {
            {
                if (isStreamSending) {
                    onStopStream()
                } else if (canSend) {
                    onSend()
                }
            }
        },
        modifier = Modifier.size(sizeDp.dp),
        enabled = canSend || isStreamSending,
        colors = ButtonDefaults.buttonColors(
            containerColor = paletteColor,
            contentColor = Color.White,
            disabledContainerColor = Color(0xFFEDEEF1),
            disabledContentColor = Color.White,
        ),
        contentPadding = PaddingValues(0.dp),
        shape = CircleShape,
    ) {
        // The icon swaps between send and stop through chatInputSendIconState, using the same
        // isStreamSending flag that picks the click action.
        SscTextBoxIcon(
            chatInputSendIconState(isStreamSending),
            Color.White,
        )
    }
}

@Composable
private fun ChatInputToolButton(
    sizeDp: Int,
    onClick: () -> Unit,
    content: @Composable () -> Unit,
) {
    // Clipping before clickable bounds the touch ripple to the circle.
    Box(
        modifier = Modifier
            .size(sizeDp.dp)
            .clip(CircleShape)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        content()
    }
}

// Helpers that draw the expression, send and generating icons onto a
// DrawScope in a given colour.
private fun DrawScope.drawExpressionCircleIcon(color: Color) {
    // Every measure is a fraction of the smaller side, so the icon scales with the canvas. At 20dp
    // the stroke is 1.7 and the ring radius 8.2; radius plus half the stroke is 9.05, which stays
    // inside the 10dp half side.
    val stroke = size.minDimension * 0.085f
    drawCircle(
        color = color,
        radius = size.minDimension * 0.41f,
        center = Offset(size.width / 2f, size.height / 2f),
        style = Stroke(width = stroke, cap = StrokeCap.Round, join = StrokeJoin.Round)
    )
    // Two small filled dots at 37% and 63% of the width form the eyes.
    drawCircle(
        color = color,
        radius = size.minDimension * 0.055f,
        center = Offset(size.width * 0.37f, size.height * 0.42f)
    )
    drawCircle(
        color = color,
        radius = size.minDimension * 0.055f,
        center = Offset(size.width * 0.63f, size.height * 0.42f)
    )
    // Compose measures angles clockwise from three o'clock, so sweeping from 25 to 155 degrees
    // traces the lower arc under the eyes.
    drawArc(
        color = color,
        startAngle = 25f,
        sweepAngle = 130f,
        useCenter = false,
        topLeft = Offset(size.width * 0.32f, size.height * 0.39f),
        size = Size(size.width * 0.36f, size.height * 0.28f),
        style = Stroke(width = stroke, cap = StrokeCap.Round, join = StrokeJoin.Round)
    )
}

private fun DrawScope.drawSendFillIcon(color: Color) {
    // The outline is a closed shape built from lines and cubic corners; a second closed subpath
    // follows it in the same Path. Both are filled with the path's own fill rule.
    val path = Path().apply {
        moveTo(size.width * 0.76f, size.height * 0.23f)
        lineTo(size.width * 0.18f, size.height * 0.44f)
        cubicTo(
            size.width * 0.13f, size.height * 0.46f,
            size.width * 0.13f, size.height * 0.51f,
            size.width * 0.19f, size.height * 0.53f
        )
        lineTo(size.width * 0.34f, size.height * 0.57f)
        lineTo(size.width * 0.40f, size.height * 0.76f)
        cubicTo(
            size.width * 0.42f, size.height * 0.82f,
            size.width * 0.47f, size.height * 0.82f,
            size.width * 0.51f, size.height * 0.78f
        )
        lineTo(size.width * 0.59f, size.height * 0.70f)
        lineTo(size.width * 0.72f, size.height * 0.80f)
        cubicTo(
            size.width * 0.77f, size.height * 0.83f,
            size.width * 0.82f, size.height * 0.80f,
            size.width * 0.83f, size.height * 0.74f
        )
        lineTo(size.width * 0.92f, size.height * 0.27f)
        cubicTo(
            size.width * 0.93f, size.height * 0.21f,
            size.width * 0.87f, size.height * 0.18f,
            size.width * 0.76f, size.height * 0.23f
        )
        close()
        // The second subpath lies inside the first, and its points are fractions of width and
        // height like the outer shape.
        moveTo(size.width * 0.76f, size.height * 0.34f)
        lineTo(size.width * 0.44f, size.height * 0.56f)
        lineTo(size.width * 0.39f, size.height * 0.73f)
        lineTo(size.width * 0.34f, size.height * 0.57f)
        close()
    }
    drawPath(path = path, color = color)
}

private fun DrawScope.drawGeneratingFillIcon(color: Color) {
    // A centred filled square of 38% of the smaller side. At 20dp it is 7.6 square with a 6.2
    // inset on each side.
    val square = size.minDimension * 0.38f
    val left = (size.width - square) / 2f
    val top = (size.height - square) / 2f
    drawRect(
        color = color,
        topLeft = Offset(left, top),
        size = Size(square, square)
    )
}

// Private drawing helpers for the chat input's circular icons: search, picture and video.
// Each one paints its icon onto a DrawScope in the given color.
private fun DrawScope.drawSearchCircleIcon(color: Color) {
    // The Stroke object supplies the width for drawLine and is used as the style for the circle.
    val stroke = Stroke(width = size.minDimension * 0.07f, cap = StrokeCap.Round, join = StrokeJoin.Round)
    // Four L-shaped corner brackets, each inset 12% from the edges with arms 23% long. At 20dp the
    // inset is 2.4 and each arm 4.6.
    val cornerLen = size.minDimension * 0.23f
    val corner = size.minDimension * 0.12f
    drawLine(color, Offset(corner, corner + cornerLen), Offset(corner, corner), strokeWidth = stroke.width, cap = StrokeCap.Round)
    drawLine(color, Offset(corner, corner), Offset(corner + cornerLen, corner), strokeWidth = stroke.width, cap = StrokeCap.Round)
    drawLine(color, Offset(size.width - corner - cornerLen, corner), Offset(size.width - corner, corner), strokeWidth = stroke.width, cap = StrokeCap.Round)
    drawLine(color, Offset(size.width - corner, corner), Offset(size.width - corner, corner + cornerLen), strokeWidth = stroke.width, cap = StrokeCap.Round)
    drawLine(color, Offset(corner, size.height - corner - cornerLen), Offset(corner, size.height - corner), strokeWidth = stroke.width, cap = StrokeCap.Round)
    drawLine(color, Offset(corner, size.height - corner), Offset(corner + cornerLen, size.height - corner), strokeWidth = stroke.width, cap = StrokeCap.Round)
    drawLine(color, Offset(size.width - corner - cornerLen, size.height - corner), Offset(size.width - corner, size.height - corner), strokeWidth = stroke.width, cap = StrokeCap.Round)
    drawLine(color, Offset(size.width - corner, size.height - corner), Offset(size.width - corner, size.height - corner - cornerLen), strokeWidth = stroke.width, cap = StrokeCap.Round)
    // The lens circle is slightly above and left of centre, so the handle from 60% to 74% can run
    // out toward the lower right.
    drawCircle(color, radius = size.minDimension * 0.16f, center = Offset(size.width * 0.48f, size.height * 0.48f), style = stroke)
    drawLine(color, Offset(size.width * 0.6f, size.height * 0.6f), Offset(size.width * 0.74f, size.height * 0.74f), strokeWidth = stroke.width, cap = StrokeCap.Round)
}

private fun DrawScope.drawPictureCircleIcon(color: Color) {
    val stroke = Stroke(width = size.minDimension * 0.07f, cap = StrokeCap.Round, join = StrokeJoin.Round)
    drawRoundRect(
        color = color,
        topLeft = Offset(size.width * 0.16f, size.height * 0.18f),
        size = Size(size.width * 0.68f, size.height * 0.64f),
        cornerRadius = CornerRadius(size.minDimension * 0.08f),
        style = stroke
    )
    drawCircle(color, radius = size.minDimension * 0.07f, center = Offset(size.width * 0.34f, size.height * 0.36f))
    // The mountain path is left open and drawn as a stroke, so it appears as a polyline, not a
    // filled shape.
    val mountain = Path().apply {
        moveTo(size.width * 0.22f, size.height * 0.7f)
        lineTo(size.width * 0.42f, size.height * 0.53f)
        lineTo(size.width * 0.55f, size.height * 0.64f)
        lineTo(size.width * 0.7f, size.height * 0.48f)
        lineTo(size.width * 0.82f, size.height * 0.63f)
    }
    drawPath(mountain, color, style = stroke)
}

private fun DrawScope.drawVideoCircleIcon(color: Color) {
    val stroke = Stroke(width = size.minDimension * 0.07f, cap = StrokeCap.Round, join = StrokeJoin.Round)
    drawRoundRect(
        color = color,
        topLeft = Offset(size.width * 0.12f, size.height * 0.26f),
        size = Size(size.width * 0.55f, size.height * 0.48f),
        cornerRadius = CornerRadius(size.minDimension * 0.08f),
        style = stroke
    )
    // The lens is a closed trapezoid to the right of the body, and its left edge sits on the
    // body's right edge at 67% of the width.
    val lens = Path().apply {
        moveTo(size.width * 0.67f, size.height * 0.4f)
        lineTo(size.width * 0.88f, size.height * 0.28f)
        lineTo(size.width * 0.88f, size.height * 0.72f)
        lineTo(size.width * 0.67f, size.height * 0.6f)
        close()
    }
    drawPath(lens, color, style = stroke)
    val play = Path().apply {
        moveTo(size.width * 0.34f, size.height * 0.4f)
        lineTo(size.width * 0.34f, size.height * 0.6f)
        lineTo(size.width * 0.5f, size.height * 0.5f)
        close()
    }
    // No style is given, so the play triangle is filled while the outlines are stroked.
    drawPath(play, color)
}

@Composable
private fun EmojiPanel(
    style: ChatInputStyleState,
    onEmojiSelected: (label: String) -> Unit,
) {
    // verticalScroll comes before padding, so the padding scrolls with the emoji grid.
    val scrollState = rememberScrollState()
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .width(style.emojiPanelWidthDp.dp)
            .height(style.emojiPanelHeightDp.dp)
            .verticalScroll(scrollState)
            .padding(8.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
        horizontalAlignment = Alignment.Start
    ) {
        // chunked(7) groups the labels into rows of seven, and the last row may be shorter. The 28
        // labels give four full rows.
        CHAT_INPUT_EMOJI_LABELS.chunked(7).forEach { row ->
            Row(horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.Top) {
                row.forEach { label ->
                    Box(
                        modifier = Modifier
                            .size(style.emojiItemSizeDp.dp)
                            .clickable { onEmojiSelected(label) },
                        contentAlignment = Alignment.Center
                    ) {
                        Text(
                            text = label,
                            fontSize = 24.sp,
                            textAlign = TextAlign.Center,
                            lineHeight = 28.sp
                        )
                    }
                }
            }
        }
    }
}

@Composable
internal fun SscTextBoxIcon(
    icon: ChatInputIconState,
    color: Color,
    modifier: Modifier = Modifier
) {
    // The canvas is square at the icon's size, so the fractional coordinates in each draw helper
    // land on the same proportions.
    Canvas(modifier = modifier.size(icon.sizeDp.dp)) {
        // Each ChatInputIconType maps to exactly one draw helper here; a new type needs its own
        // branch.
        when (icon.type) {
            ChatInputIconType.MoreCircle -> drawMoreCircleIcon(color)
            ChatInputIconType.ExpressionCircle -> drawExpressionCircleIcon(color)
            ChatInputIconType.SendFill -> drawSendFillIcon(color)
            ChatInputIconType.GeneratingFill -> drawGeneratingFillIcon(color)
            ChatInputIconType.SearchCircle -> drawSearchCircleIcon(color)
            ChatInputIconType.PictureCircle -> drawPictureCircleIcon(color)
            ChatInputIconType.VideoCircle -> drawVideoCircleIcon(color)
            ChatInputIconType.AppendixCircle -> drawAppendixCircleIcon(color)
        }
    }
}

// A plus sign made of a horizontal and a vertical rounded bar through the center.
private fun DrawScope.drawMoreCircleIcon(color: Color) {
    val unit = size.minDimension
    val center = Offset(size.width / 2f, size.height / 2f)
    // At 20dp the bars are 14.4 long and 1.8 wide. A corner radius of half the width, 0.9, makes
    // both ends fully round.
    val lineLength = unit * 0.72f
    val lineWidth = unit * 0.09f
    val radius = CornerRadius(lineWidth / 2f, lineWidth / 2f)
    drawRoundRect(color, topLeft = Offset(center.x - lineLength / 2f, center.y - lineWidth / 2f), size = Size(lineLength, lineWidth), cornerRadius = radius)
    drawRoundRect(color, topLeft = Offset(center.x - lineWidth / 2f, center.y - lineLength / 2f), size = Size(lineWidth, lineLength), cornerRadius = radius)
}

// The emoji panel fits seven items a row: 2 x 8 padding + 7 x 32 items + 6 x 4 gaps = 264.
internal fun chatInputStyleState(): ChatInputStyleState =
    ChatInputStyleState(true, 48, 12, 12, 8, 8, 24, 28, 264, 200, 32)

internal fun chatInputContainerStyleState(hasText: Boolean): ChatInputContainerStyleState =
    ChatInputContainerStyleState(if (hasText) null else 48, 48, 8, 12, 8, 8, 8, 100, hasText)

internal fun chatInputUploadActions(state: CymeraUiState): List<ChatUploadAction> =
    ChatUploadAction.entries.filter { action ->
        action.hiddenType !in state.hiddenUploadTypes &&
            (action != ChatUploadAction.SearchSame || state.widgetInfo.is_search_product)
    }

// Uploads stay off while a required collection form has not been filled in.
internal fun chatInputUploadEnabled(state: CymeraUiState): Boolean {
    // When both enabledCollect and requiredCollect are true, the result is false. ChatInputToolRow
    // then calls the runtime's upload-button handler instead of opening the menu.
    val type = state.widgetInfo.collectionType()
    // Sandbox mode is detected by comparing the configured mode string with ChatMode.Sandbox's
    // value; the same test is used in chatInputCoversByCollection.
    val isSandbox = state.config.setting.mode == ChatMode.Sandbox.value
    return !(state.widgetInfo.enabledCollect(type, state.hasRecored, isSandbox) &&
        state.widgetInfo.requiredCollect(type, isSandbox))
}

internal fun chatInputShowsDisableReply(state: CymeraUiState): Boolean = state.widgetInfo.is_disable_reply

internal fun chatInputCoversByCollection(state: CymeraUiState): Boolean =
    state.widgetInfo.coverInputByCollection(
        state.hasRecored,
        isSandbox = state.config.setting.mode == ChatMode.Sandbox.value,
    )

internal fun chatUploadActionLabel(action: ChatUploadAction, language: String): String =
    if (language == "zh-CN") action.label else chatText(language, "msgType.${action.msgType}")

internal fun chatInputSendIconState(isStreamSending: Boolean): ChatInputIconState =
    ChatInputIconState(if (isStreamSending) ChatInputIconType.GeneratingFill else ChatInputIconType.SendFill, 20)

internal fun chatInputEmojiIconState(): ChatInputIconState = ChatInputIconState(ChatInputIconType.ExpressionCircle, 20)

internal fun chatInputUploadIconState(): ChatInputIconState = ChatInputIconState(ChatInputIconType.MoreCircle, 20)

/**
 * Laid out seven per row by EmojiPanel. Some entries carry a variation selector, so one label can
 * be more than one code point.
 */
internal val CHAT_INPUT_EMOJI_LABELS: List<String> = listOf(
    "😀", "😁", "😂", "🤣", "😊", "😍", "😘",
    "😎", "🤔", "😐", "😴", "😢", "😭", "😡",
    "👍", "👎", "👏", "🙏", "💪", "👌", "✌️",
    "❤️", "💔", "🎉", "🔥", "🌹", "☕", "🎁",
)

// A paper clip: two nested rounded loops joined at the top, drawn like the other input icons.
private fun DrawScope.drawAppendixCircleIcon(color: Color) {
    val stroke = Stroke(width = size.minDimension * 0.07f, cap = StrokeCap.Round, join = StrokeJoin.Round)
    // The corner radius of 18% of the smaller side is half the loop's 36% width, so on a square
    // canvas the top and bottom of the loop are fully round.
    drawRoundRect(
        color = color,
        topLeft = Offset(size.width * 0.32f, size.height * 0.14f),
        size = Size(size.width * 0.36f, size.height * 0.72f),
        cornerRadius = CornerRadius(size.minDimension * 0.18f),
        style = stroke
    )
    // The inner stroke runs down the centre from 30% to 66% of the height, inside the outer loop.
    drawLine(color, Offset(size.width * 0.5f, size.height * 0.3f), Offset(size.width * 0.5f, size.height * 0.66f), strokeWidth = stroke.width, cap = StrokeCap.Round)
}
