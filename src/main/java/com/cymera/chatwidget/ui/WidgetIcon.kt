/*
 * Draws the widget's small vector icons with Compose Canvas calls. Each factory function pairs a
 * WidgetIconType with an integer size. WidgetIcon sizes its Canvas from state.sizeDp in dp and
 * passes state.type to one private DrawScope painter. Every painter scales its coordinates by the
 * canvas's shorter side, so each shape is written as fractions of that side and grows or shrinks
 * with the requested size. The wrapper composables centre a WidgetIcon inside a larger box, some
 * with a circular background.
 */
package com.cymera.chatwidget.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp

/**
 * Neutral grey that DefaultLogoAvatar passes to WidgetIcon; the other callers supply their own
 * colour.
 */
internal val WIDGET_ICON_COLOR = Color(0xFF86909C)

/**
 * Each factory returns a new state for one spot on screen. The same type can appear at several
 * sizes: ClosureCircle is requested with 18, 16 and 12, and AnnouncementFill with 16 and 48.
 */
internal fun defaultLogoIconState(): WidgetIconState = WidgetIconState(WidgetIconType.DefaultLogoFill, 28)

internal fun homeEnterChatIconState(): WidgetIconState = WidgetIconState(WidgetIconType.ChatFill, 20)

internal fun channelListGoToIconState(): WidgetIconState = WidgetIconState(WidgetIconType.GoToCircle, 8)

internal fun homeHelpIconState(): WidgetIconState = WidgetIconState(WidgetIconType.HelpCenterFill, 14)

internal fun homePageCloseIconState(): WidgetIconState = WidgetIconState(WidgetIconType.ClosureCircle, 18)

internal fun bulletinBoardIconState(): WidgetIconState = WidgetIconState(WidgetIconType.AnnouncementFill, 16)

internal fun bulletinBoardCloseIconState(): WidgetIconState = WidgetIconState(WidgetIconType.ClosureCircle, 16)

internal fun bulletinModalIconState(): WidgetIconState = WidgetIconState(WidgetIconType.AnnouncementFill, 48)

internal fun unreadPreviewCloseIconState(): WidgetIconState = WidgetIconState(WidgetIconType.ClosureCircle, 12)

internal fun linePageHeaderCloseIconState(): WidgetIconState = WidgetIconState(WidgetIconType.ReturnCircle2, 22)

internal fun returnToBottomIconState(): WidgetIconState = WidgetIconState(WidgetIconType.ReturnToBottomCircle, 20)

@Composable
internal fun WidgetIcon(
    state: WidgetIconState,
    color: Color,
    modifier: Modifier = Modifier
) {
    // The Canvas is square at sizeDp. The painters read size.minDimension, so if outer constraints
    // make the canvas non-square, the glyph keeps its proportions inside the top-left square.
    Canvas(modifier.size(state.sizeDp.dp)) {
        when (state.type) {
            WidgetIconType.ClosureCircle -> drawClosureCircleIcon(color)
            WidgetIconType.ReturnCircle -> drawReturnCircleIcon(color)
            WidgetIconType.ReturnCircle2 -> drawReturnCircle2Icon(color)
            WidgetIconType.HelpCenterFill -> drawHelpCenterFillIcon(color)
            WidgetIconType.DefaultLogoFill -> drawDefaultLogoFillIcon(color)
            WidgetIconType.ChatFill -> drawChatFillIcon(color)
            WidgetIconType.GoToCircle -> drawGoToCircleIcon(color)
            WidgetIconType.AnnouncementFill -> drawAnnouncementFillIcon(color)
            WidgetIconType.ReturnToBottomCircle -> drawReturnToBottomCircleIcon(color)
        }
    }
}

@Composable
internal fun DefaultLogoAvatar(
    containerSizeDp: Int,
    modifier: Modifier = Modifier
) {
    // The container can be larger than the fixed 28 dp logo, which the Box centres. A container
    // smaller than the icon clips or squeezes it, depending on the parent constraints.
    Box(modifier.size(containerSizeDp.dp), contentAlignment = Alignment.Center) {
        WidgetIcon(defaultLogoIconState(), WIDGET_ICON_COLOR)
    }
}

@Composable
internal fun HomeHelpCircleIcon(
    backgroundColor: Color,
    contentColor: Color,
    modifier: Modifier = Modifier
) {
    Box(
        modifier
            .size(ChannelIconSize.ExtraSmall.containerSizeDp.dp)
            .background(backgroundColor, CircleShape),
        contentAlignment = Alignment.Center
    ) {
        WidgetIcon(homeHelpIconState(), contentColor)
    }
}

@Composable
internal fun ChannelListGoToIcon(modifier: Modifier = Modifier) {
    // A 10 dp grey disc holds an 8 dp white chevron, leaving a 1 dp margin on each side.
    Box(
        modifier
            .size(10.dp)
            .background(Color(0xFFC9CDD4), CircleShape),
        contentAlignment = Alignment.Center
    ) {
        WidgetIcon(channelListGoToIconState(), Color.White)
    }
}

/**
 * Two diagonals from 25% to 75% of the side form an X. At 18 dp they run from 4.5 dp to 13.5 dp
 * with a 1.44 dp round-capped stroke.
 */
private fun DrawScope.drawClosureCircleIcon(color: Color) {
    val s = size.minDimension
    drawLine(color, Offset(s * 0.25f, s * 0.25f), Offset(s * 0.75f, s * 0.75f), s * 0.08f, StrokeCap.Round)
    drawLine(color, Offset(s * 0.75f, s * 0.25f), Offset(s * 0.25f, s * 0.75f), s * 0.08f, StrokeCap.Round)
}

/**
 * An open three-point stroke forms a chevron whose point faces left, at x = 0.35 of the side.
 */
private fun DrawScope.drawReturnCircleIcon(color: Color) {
    val s = size.minDimension
    val path = Path().apply {
        moveTo(s * 0.62f, s * 0.22f)
        lineTo(s * 0.35f, s * 0.50f)
        lineTo(s * 0.62f, s * 0.78f)
    }
    drawPath(
        path,
        color,
        style = Stroke(width = s * 0.085f, cap = StrokeCap.Round, join = StrokeJoin.Round)
    )
}

/**
 * The same chevron stroke turned so that it opens upward, with its point at the bottom centre
 * (0.50, 0.65).
 */
private fun DrawScope.drawReturnCircle2Icon(color: Color) {
    val s = size.minDimension
    val stroke = Stroke(width = s * 0.085f, cap = StrokeCap.Round, join = StrokeJoin.Round)
    val path = Path().apply {
        moveTo(s * 0.22f, s * 0.38f)
        lineTo(s * 0.50f, s * 0.65f)
        lineTo(s * 0.78f, s * 0.38f)
    }
    drawPath(path, color, style = stroke)
}

/**
 * The ring's radius plus half its stroke (0.42 + 0.0375 = 0.4575) stays under 0.5, so the ring is
 * not clipped at the canvas edge. The second moveTo starts a separate subpath, so the vertical
 * shaft and the arrowhead are stroked without a join between them.
 */
private fun DrawScope.drawReturnToBottomCircleIcon(color: Color) {
    val s = size.minDimension
    val stroke = Stroke(width = s * 0.075f, cap = StrokeCap.Round, join = StrokeJoin.Round)
    drawCircle(color, radius = s * 0.42f, center = Offset(s * 0.5f, s * 0.5f), style = stroke)
    val path = Path().apply {
        moveTo(s * 0.50f, s * 0.24f)
        lineTo(s * 0.50f, s * 0.64f)
        moveTo(s * 0.32f, s * 0.48f)
        lineTo(s * 0.50f, s * 0.66f)
        lineTo(s * 0.68f, s * 0.48f)
    }
    drawPath(path, color, style = stroke)
}

private fun DrawScope.drawGoToCircleIcon(color: Color) {
    val s = size.minDimension
    val path = Path().apply {
        moveTo(s * 0.38f, s * 0.22f)
        lineTo(s * 0.65f, s * 0.50f)
        lineTo(s * 0.38f, s * 0.78f)
    }
    // The stroke is 0.16 of the side, about twice as thick as the other chevrons, so that it stays
    // visible at 8 dp (about 1.28 dp).
    drawPath(path, color, style = Stroke(width = s * 0.16f, cap = StrokeCap.Round, join = StrokeJoin.Round))
}

/**
 * The shapes are drawn top to bottom: a small knob, a rounded body, a wide base bar and a bottom
 * dot, then an open stroked spike off the upper right. Every part uses the same colour, so the
 * overlaps blend into one silhouette.
 */
private fun DrawScope.drawAnnouncementFillIcon(color: Color) {
    val s = size.minDimension
    drawCircle(color, radius = s * 0.075f, center = Offset(s * 0.50f, s * 0.16f))
    drawRoundRect(color, topLeft = Offset(s * 0.22f, s * 0.24f), size = Size(s * 0.56f, s * 0.44f), cornerRadius = CornerRadius(s * 0.22f))
    drawRoundRect(color, topLeft = Offset(s * 0.14f, s * 0.70f), size = Size(s * 0.72f, s * 0.13f), cornerRadius = CornerRadius(s * 0.06f))
    drawCircle(color, radius = s * 0.07f, center = Offset(s * 0.50f, s * 0.88f))
    val horn = Path().apply {
        moveTo(s * 0.76f, s * 0.20f)
        lineTo(s * 0.92f, s * 0.10f)
        lineTo(s * 0.82f, s * 0.28f)
    }
    drawPath(horn, color, style = Stroke(width = s * 0.055f, cap = StrokeCap.Round, join = StrokeJoin.Round))
}

/**
 * A head circle with radius 0.19 of the side sits above a pill whose corner radius (0.15) is half
 * its 0.30 height. At 28 dp the head radius is 5.32 dp.
 */
private fun DrawScope.drawDefaultLogoFillIcon(color: Color) {
    val s = size.minDimension
    drawCircle(color, radius = s * 0.19f, center = Offset(s * 0.50f, s * 0.34f))
    drawRoundRect(
        color = color,
        topLeft = Offset(s * 0.20f, s * 0.58f),
        size = Size(s * 0.60f, s * 0.30f),
        cornerRadius = CornerRadius(s * 0.15f)
    )
}

/**
 * The bubble is a rounded rectangle with corner radius 0.10 of the side. Its tail runs from (0.48,
 * 0.72) down to (0.32, 0.86) and back to (0.35, 0.72). The path is closed and filled.
 */
private fun DrawScope.drawChatFillIcon(color: Color) {
    val s = size.minDimension
    val bubble = Path().apply {
        moveTo(s * 0.15f, s * 0.26f)
        quadraticTo(s * 0.15f, s * 0.16f, s * 0.25f, s * 0.16f)
        lineTo(s * 0.75f, s * 0.16f)
        quadraticTo(s * 0.85f, s * 0.16f, s * 0.85f, s * 0.26f)
        lineTo(s * 0.85f, s * 0.62f)
        quadraticTo(s * 0.85f, s * 0.72f, s * 0.75f, s * 0.72f)
        lineTo(s * 0.48f, s * 0.72f)
        lineTo(s * 0.32f, s * 0.86f)
        lineTo(s * 0.35f, s * 0.72f)
        lineTo(s * 0.25f, s * 0.72f)
        quadraticTo(s * 0.15f, s * 0.72f, s * 0.15f, s * 0.62f)
        close()
    }
    drawPath(bubble, color)
    // The three dots are always white, whatever colour is passed in, and are spaced 0.14 apart
    // across the bubble's centre line.
    drawCircle(Color.White, radius = s * 0.045f, center = Offset(s * 0.36f, s * 0.44f))
    drawCircle(Color.White, radius = s * 0.045f, center = Offset(s * 0.50f, s * 0.44f))
    drawCircle(Color.White, radius = s * 0.045f, center = Offset(s * 0.64f, s * 0.44f))
}

/**
 * A narrow spine and a wider cover are drawn side by side as one filled book shape. White overlays
 * are then painted on top at partial alpha, so the fill colour shows through them.
 */
private fun DrawScope.drawHelpCenterFillIcon(color: Color) {
    val s = size.minDimension
    drawRoundRect(
        color,
        topLeft = Offset(s * 0.18f, s * 0.12f),
        size = Size(s * 0.18f, s * 0.76f),
        cornerRadius = CornerRadius(s * 0.05f)
    )
    drawRoundRect(
        color,
        topLeft = Offset(s * 0.36f, s * 0.12f),
        size = Size(s * 0.48f, s * 0.76f),
        cornerRadius = CornerRadius(s * 0.05f)
    )
    // A bookmark ribbon hangs from the top edge. Its notch rises to 0.31 between the two lower
    // corners at 0.40.
    val flap = Path().apply {
        moveTo(s * 0.56f, s * 0.12f)
        lineTo(s * 0.56f, s * 0.40f)
        lineTo(s * 0.66f, s * 0.31f)
        lineTo(s * 0.76f, s * 0.40f)
        lineTo(s * 0.76f, s * 0.12f)
        close()
    }
    drawPath(flap, Color.White.copy(alpha = 0.58f))
    // Two text lines sit at 0.55 and 0.70 of the height, inset on the cover to match the ribbon's
    // right edge at 0.76.
    drawLine(Color.White.copy(alpha = 0.72f), Offset(s * 0.48f, s * 0.55f), Offset(s * 0.76f, s * 0.55f), s * 0.045f, StrokeCap.Round)
    drawLine(Color.White.copy(alpha = 0.72f), Offset(s * 0.48f, s * 0.70f), Offset(s * 0.76f, s * 0.70f), s * 0.045f, StrokeCap.Round)
}
