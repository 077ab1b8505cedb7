package com.cymera.chatwidget.ui

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke

// Helpers that draw the expression, send and generating icons onto a
// DrawScope in a given colour.
private fun DrawScope.drawExpressionCircleIcon(color: Color) {
    // Stroke scales with the shorter side, about 2 px at 24 px. The ring's outer edge sits at 0.41
    // + 0.0425 = 0.4525 of that side, so it stays inside the bounds.
    val stroke = size.minDimension * 0.085f
    drawCircle(
        color = color,
        radius = size.minDimension * 0.41f,
        center = Offset(size.width / 2f, size.height / 2f),
        style = Stroke(width = stroke, cap = StrokeCap.Round, join = StrokeJoin.Round)
    )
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
    // Angles run clockwise from three o'clock, so 25 to 155 degrees traces the lower part of the
    // oval. The oval is centred at x 0.5, between the eyes.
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

/**
 * Points scale width and height separately, so a non-square size stretches the shape.
 */
private fun DrawScope.drawSendFillIcon(color: Color) {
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
        // This second subpath shows as a cut-out only through the fill type and its winding
        // against the outer outline, so keep its point order.
        moveTo(size.width * 0.76f, size.height * 0.34f)
        lineTo(size.width * 0.44f, size.height * 0.56f)
        lineTo(size.width * 0.39f, size.height * 0.73f)
        lineTo(size.width * 0.34f, size.height * 0.57f)
        close()
    }
    drawPath(path = path, color = color)
}

private fun DrawScope.drawGeneratingFillIcon(color: Color) {
    // At 24 x 24 the square is 9.12 px wide and starts 7.44 px from each edge.
    val square = size.minDimension * 0.38f
    val left = (size.width - square) / 2f
    val top = (size.height - square) / 2f
    drawRect(
        color = color,
        topLeft = Offset(left, top),
        size = Size(square, square)
    )
}
