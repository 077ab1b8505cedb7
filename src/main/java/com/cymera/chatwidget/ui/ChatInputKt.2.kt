package com.cymera.chatwidget.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
private fun EmojiPanel(
    style: ChatInputStyleState,
    onEmojiSelected: (label: String) -> Unit,
) {
    // The scroll state is remembered, so the panel keeps its scroll position across
    // recompositions.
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
        // Splits the labels into rows of at most seven, so the last row may be shorter. An empty
        // label list draws no rows.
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
private fun SscTextBoxIcon(
    icon: ChatInputIconState,
    color: Color,
    modifier: Modifier = Modifier
) {
    Canvas(modifier = modifier.size(icon.sizeDp.dp)) {
        // Every icon type needs its own branch here. All drawing scales with the canvas size, so
        // the icon's sizeDp alone sets how large it appears.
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
    // Sizing from the smaller side keeps the plus square and inside a non-square canvas. For
    // example, a 24 by 30 canvas uses 24, giving bars 17.28 long and 2.16 thick.
    val unit = size.minDimension
    val center = Offset(size.width / 2f, size.height / 2f)
    val lineLength = unit * 0.72f
    val lineWidth = unit * 0.09f
    // A corner radius of half the bar thickness makes both bar ends fully rounded.
    val radius = CornerRadius(lineWidth / 2f, lineWidth / 2f)
    drawRoundRect(color, topLeft = Offset(center.x - lineLength / 2f, center.y - lineWidth / 2f), size = Size(lineLength, lineWidth), cornerRadius = radius)
    drawRoundRect(color, topLeft = Offset(center.x - lineWidth / 2f, center.y - lineLength / 2f), size = Size(lineWidth, lineLength), cornerRadius = radius)
}
