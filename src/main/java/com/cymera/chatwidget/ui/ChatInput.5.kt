package com.cymera.chatwidget.ui

import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke

// Private drawing helpers for the chat input's circular icons: search, picture and video.
// Each one paints its icon onto a DrawScope in the given color.
private fun DrawScope.drawSearchCircleIcon(color: Color) {
    // Sizes scale with the draw area, and strokes use minDimension. At 48px the stroke is 3.36px,
    // the inset 5.76px and each bracket arm 11.04px.
    val stroke = Stroke(width = size.minDimension * 0.07f, cap = StrokeCap.Round, join = StrokeJoin.Round)
    val cornerLen = size.minDimension * 0.23f
    val corner = size.minDimension * 0.12f
    // Each pair of lines makes one L-shaped corner bracket. The pairs go top-left, top-right,
    // bottom-left, then bottom-right.
    drawLine(color, Offset(corner, corner + cornerLen), Offset(corner, corner), strokeWidth = stroke.width, cap = StrokeCap.Round)
    drawLine(color, Offset(corner, corner), Offset(corner + cornerLen, corner), strokeWidth = stroke.width, cap = StrokeCap.Round)
    drawLine(color, Offset(size.width - corner - cornerLen, corner), Offset(size.width - corner, corner), strokeWidth = stroke.width, cap = StrokeCap.Round)
    drawLine(color, Offset(size.width - corner, corner), Offset(size.width - corner, corner + cornerLen), strokeWidth = stroke.width, cap = StrokeCap.Round)
    drawLine(color, Offset(corner, size.height - corner - cornerLen), Offset(corner, size.height - corner), strokeWidth = stroke.width, cap = StrokeCap.Round)
    drawLine(color, Offset(corner, size.height - corner), Offset(corner + cornerLen, size.height - corner), strokeWidth = stroke.width, cap = StrokeCap.Round)
    drawLine(color, Offset(size.width - corner - cornerLen, size.height - corner), Offset(size.width - corner, size.height - corner), strokeWidth = stroke.width, cap = StrokeCap.Round)
    drawLine(color, Offset(size.width - corner, size.height - corner), Offset(size.width - corner, size.height - corner - cornerLen), strokeWidth = stroke.width, cap = StrokeCap.Round)
    // In a square area, the lens edge at 45° sits near 0.59 of the size, so the handle starting at
    // 0.6 just clears the ring.
    drawCircle(color, radius = size.minDimension * 0.16f, center = Offset(size.width * 0.48f, size.height * 0.48f), style = stroke)
    drawLine(color, Offset(size.width * 0.6f, size.height * 0.6f), Offset(size.width * 0.74f, size.height * 0.74f), strokeWidth = stroke.width, cap = StrokeCap.Round)
}

/**
 * X coordinates scale by width and Y by height, so a non-square area stretches the shapes while
 * stroke width follows the shorter side.
 */
private fun DrawScope.drawPictureCircleIcon(color: Color) {
    val stroke = Stroke(width = size.minDimension * 0.07f, cap = StrokeCap.Round, join = StrokeJoin.Round)
    drawRoundRect(
        color = color,
        topLeft = Offset(size.width * 0.16f, size.height * 0.18f),
        size = Size(size.width * 0.68f, size.height * 0.64f),
        cornerRadius = CornerRadius(size.minDimension * 0.08f),
        style = stroke
    )
    // With no style given this dot is filled, not outlined.
    drawCircle(color, radius = size.minDimension * 0.07f, center = Offset(size.width * 0.34f, size.height * 0.36f))
    // The path is left open so that only the ridge line is stroked, without a closing segment.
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
    // The lens starts at x 0.67, where the body rectangle ends (0.12 + 0.55), so the two shapes
    // touch.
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
    // The play triangle is drawn filled, unlike the outlined body and lens.
    drawPath(play, color)
}
