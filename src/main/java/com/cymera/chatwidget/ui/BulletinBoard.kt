/*
 * Draws a dismissible bulletin strip for the chat widget and an optional dialog that shows the
 * whole notice. BulletinBoard reads its colours from LocalWidgetThemePalette and keeps a
 * remembered modalOpen flag; tapping the strip either hands a URL to onOpenLink, sets that flag to
 * show BulletinBoardModal, or does nothing, as clickAction decides. The caller owns visibility and
 * dismissal, since onDismiss only reports the tap. BulletinBoardContent shows the text as one
 * ellipsized line or, when isMarquee is set, as a looping horizontal scroll driven by a coroutine.
 */
package com.cymera.chatwidget.ui

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.path
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.cymera.chatwidget.ui.theme.LocalWidgetThemePalette
import kotlinx.coroutines.delay

private val BulletinBoardShape = RoundedCornerShape(16.dp)
private val BulletinModalShape = RoundedCornerShape(8.dp)
private val BulletinModalWidth = 294.dp
private val BulletinModalHeight = 220.dp

/**
 * Bell vector drawn on a 24 by 24 viewport and scaled to a default of 16 by 16 dp, filled black so
 * a tint can recolour it.
 */
private val BulletinBellIcon: ImageVector =
    ImageVector.Builder(
        name = "BulletinBell",
        defaultWidth = 16.dp,
        defaultHeight = 16.dp,
        viewportWidth = 24f,
        viewportHeight = 24f,
    ).apply {
        path(fill = SolidColor(Color.Black)) {
            moveTo(12f, 22f)
            curveToRelative(1.1f, 0f, 2f, -0.9f, 2f, -2f)
            horizontalLineToRelative(-4f)
            curveToRelative(0f, 1.1f, 0.9f, 2f, 2f, 2f)
            close()
            moveTo(18f, 16f)
            verticalLineToRelative(-5f)
            curveToRelative(0f, -3.07f, -1.63f, -5.64f, -4.5f, -6.32f)
            verticalLineTo(4f)
            curveToRelative(0f, -0.83f, -0.67f, -1.5f, -1.5f, -1.5f)
            reflectiveCurveTo(10.5f, 3.17f, 10.5f, 4f)
            verticalLineToRelative(0.68f)
            curveTo(7.64f, 5.36f, 6f, 7.92f, 6f, 11f)
            verticalLineToRelative(5f)
            lineToRelative(-2f, 2f)
            verticalLineToRelative(1f)
            horizontalLineToRelative(16f)
            verticalLineToRelative(-1f)
            lineToRelative(-2f, -2f)
            close()
        }
    }.build()

@Composable
internal fun BulletinBoard(
    state: BulletinBoardState,
    clickAction: BulletinBoardClickAction,
    onDismiss: () -> Unit,
    onOpenLink: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Returning before remember drops the modalOpen slot while hidden, so the dialog comes back
    // closed when the board is shown again.
    if (!state.visible) return
    val palette = LocalWidgetThemePalette.current
    var modalOpen by remember { mutableStateOf(false) }
    Row(
        modifier = modifier
            .padding(top = 8.dp)
            .fillMaxWidth()
            .heightIn(min = 32.dp)
            .clip(BulletinBoardShape)
            .background(palette.special.copy(alpha = 0.45f), BulletinBoardShape)
            .clickable(enabled = state.isBoardClickable) {
                when (clickAction) {
                    is BulletinBoardClickAction.OpenLink -> onOpenLink(clickAction.url)
                    BulletinBoardClickAction.OpenModal -> modalOpen = true
                    // With None there is no action, even when isBoardClickable enables the ripple.
                    BulletinBoardClickAction.None -> Unit
                }
            }
            .padding(horizontal = 12.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        WidgetIcon(bulletinBoardIconState(), palette.active)
        Spacer(Modifier.width(6.dp))
        // weight(1f) gives the text all width left over by the icons and spacers, so a long notice
        // cannot push the close button out of the row.
        BulletinBoardContent(
            state = state,
            color = palette.active,
            modifier = Modifier.weight(1f),
        )
        Spacer(Modifier.width(6.dp))
        // This clickable is nested inside the row's clickable and takes the tap, so closing never
        // also runs the board's click action.
        Box(
            modifier = Modifier
                .size(20.dp)
                .clip(CircleShape)
                .clickable(onClick = onDismiss),
            contentAlignment = Alignment.Center,
        ) {
            WidgetIcon(bulletinBoardCloseIconState(), palette.active)
        }
    }
    // The modal sits outside the Row as a separate Dialog window, so the strip's clip and padding
    // do not limit it.
    if (modalOpen) {
        BulletinBoardModal(
            state = state,
            onDismiss = { modalOpen = false },
            onOpenLink = onOpenLink,
        )
    }
}

@Composable
private fun BulletinBoardModal(
    state: BulletinBoardState,
    onDismiss: () -> Unit,
    onOpenLink: (String) -> Unit,
) {
    val palette = LocalWidgetThemePalette.current
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            // The outer box is 254 dp tall, which is the card's 34 dp top offset plus its 220 dp
            // height. The 70 dp round icon is aligned to the top centre of the same box, so its
            // lower half overlaps the top of the card.
            Box(
                modifier = Modifier
                    .width(BulletinModalWidth)
                    .height(254.dp),
                contentAlignment = Alignment.TopCenter,
            ) {
                Column(
                    modifier = Modifier
                        .padding(top = 34.dp)
                        .width(BulletinModalWidth)
                        .height(BulletinModalHeight)
                        .shadow(12.dp, BulletinModalShape, clip = false)
                        .clip(BulletinModalShape)
                        .background(Color.White, BulletinModalShape)
                        .background(
                            Brush.verticalGradient(listOf(palette.bgLight.copy(alpha = 0.96f), Color.White)),
                            BulletinModalShape,
                        )
                        .padding(horizontal = 22.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // The card starts at y 34, so this 72 dp spacer places the title at y 106,
                    // below the icon circle that ends at y 70.
                    Spacer(Modifier.height(72.dp))
                    Text(
                        text = state.modalTitle,
                        color = Color(0xFF1D2129),
                        style = MaterialTheme.typography.bodyMedium,
                        fontWeight = FontWeight.Normal,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    Spacer(Modifier.height(14.dp))
                    Text(
                        text = state.content,
                        color = Color(0xFF4E5969),
                        style = MaterialTheme.typography.bodySmall,
                        textAlign = TextAlign.Center,
                        maxLines = 3,
                        overflow = TextOverflow.Ellipsis,
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(min = 34.dp),
                    )
                    // The weighted spacer pushes the link row and the bottom margin to the foot of
                    // the fixed-height card, however many of the three content lines are used.
                    Spacer(Modifier.weight(1f))
                    // The link row is composed only when canGotoLink holds. Tapping it passes
                    // state.link to onOpenLink but does not close the dialog.
                    if (state.canGotoLink) {
                        Row(
                            modifier = Modifier.clickable { onOpenLink(state.link) },
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Text(state.gotoText, color = palette.active, style = MaterialTheme.typography.bodySmall)
                            Spacer(Modifier.width(5.dp))
                            Box(
                                modifier = Modifier
                                    .size(11.dp)
                                    .clip(CircleShape)
                                    .background(palette.normal),
                                contentAlignment = Alignment.Center,
                            ) {
                                Text(">", color = palette.onNormal, style = MaterialTheme.typography.labelSmall)
                            }
                        }
                    }
                    Spacer(Modifier.height(24.dp))
                }
                Box(
                    modifier = Modifier
                        .size(70.dp)
                        .clip(CircleShape)
                        .background(
                            Brush.verticalGradient(listOf(palette.normal, palette.hover)),
                        )
                        .border(BorderStroke(1.dp, Color.White), CircleShape),
                    contentAlignment = Alignment.Center,
                ) {
                    WidgetIcon(bulletinModalIconState(), palette.onNormal)
                }
            }
            Spacer(Modifier.height(18.dp))
            // The close button below the card calls the same onDismiss as a tap outside or the
            // back key, and each of them only clears modalOpen.
            Box(
                modifier = Modifier
                    .size(24.dp)
                    .clip(CircleShape)
                    .background(Color.Black.copy(alpha = 0.58f))
                    .clickable(onClick = onDismiss),
                contentAlignment = Alignment.Center,
            ) {
                WidgetIcon(bulletinBoardCloseIconState(), Color.White)
            }
        }
    }
}

@Composable
private fun BulletinBoardContent(
    state: BulletinBoardState,
    color: Color,
    modifier: Modifier = Modifier,
) {
    // When isMarquee is off, text that is too long is cut with an ellipsis and no scroll state or
    // coroutine is set up.
    if (!state.isMarquee) {
        Text(
            state.content,
            color = color,
            style = MaterialTheme.typography.bodySmall,
            maxLines = 1,
            softWrap = false,
            overflow = TextOverflow.Ellipsis,
            modifier = modifier,
        )
        return
    }

    val scrollState = rememberScrollState()
    // The duration in seconds becomes milliseconds with a floor of one second. For example, 8
    // gives 8000 ms, which is an 800 ms pause and a 7200 ms scroll, while 0 or a negative value
    // gives 1000 ms, which is a 100 ms pause and a 900 ms scroll.
    val durationMillis = (state.marqueeDurationSeconds * 1000).coerceAtLeast(1_000)
    // Marquee: pause at the start for a tenth of the duration, then scroll linearly to the end, and repeat.
    LaunchedEffect(state.content, durationMillis, scrollState.maxValue) {
        // The effect restarts on a new text, a new duration or a new maxValue. maxValue stays 0
        // until the text is measured wider than its slot, so text that fits never scrolls and the
        // effect runs again once the real width is known.
        if (scrollState.maxValue <= 0) return@LaunchedEffect
        scrollState.scrollTo(0)
        delay(durationMillis / 10L)
        while (true) {
            scrollState.animateScrollTo(
                scrollState.maxValue,
                animationSpec = tween(
                    durationMillis = durationMillis * 9 / 10,
                    easing = LinearEasing,
                ),
            )
            // A maxValue that has dropped to zero means the text now fits, so the loop stops
            // instead of spinning on a zero-length scroll.
            if (scrollState.maxValue <= 0) break
            scrollState.scrollTo(0)
            delay(durationMillis / 10L)
        }
    }
    Text(
        state.content,
        color = color,
        style = MaterialTheme.typography.bodySmall,
        textDecoration = if (state.canJumpOnBoardClick) TextDecoration.Underline else null,
        maxLines = 1,
        softWrap = false,
        modifier = modifier
            .heightIn(min = 16.dp)
            .clipToBounds()
            .horizontalScroll(scrollState, enabled = false),
    )
}
