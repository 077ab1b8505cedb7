/*
 * Shows a remote image in a clipped box that pinch gestures zoom and drag gestures pan. Gesture
 * deltas from the transformable state update the scale and offset state. The image's graphics
 * layer reads that state to draw the image transformed. Rotation is ignored.
 */
package com.cymera.chatwidget.ui

import androidx.compose.foundation.gestures.rememberTransformableState
import androidx.compose.foundation.gestures.transformable
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.Dp
import kotlin.ranges.coerceIn

@Composable
internal fun ZoomablePreviewImage(
    imageUrl: String,
    maxWidth: Dp,
    maxHeight: Dp,
    modifier: Modifier = Modifier,
) {
    // Image preview supports local scale plus pan; both reset when the image changes.
    var scale by remember(imageUrl) { mutableFloatStateOf(1f) }
    var offset by remember(imageUrl) { mutableStateOf(Offset.Zero) }
    val transformableState = rememberTransformableState { zoomChange, panChange, _ ->
        scale = (scale * zoomChange).coerceIn(MIN_IMAGE_PREVIEW_SCALE, MAX_IMAGE_PREVIEW_SCALE)
        offset += panChange
    }

    // clipToBounds stops the scaled or panned image from drawing outside the box.
    Box(
        modifier = modifier
            .clipToBounds()
            .transformable(state = transformableState, lockRotationOnZoomPan = true),
        contentAlignment = Alignment.Center,
    ) {
        RemoteImage(
            imageUrl = imageUrl,
            modifier = Modifier.graphicsLayer {
                scaleX = scale
                scaleY = scale
                translationX = offset.x
                translationY = offset.y
            },
            maxWidth = maxWidth,
            maxHeight = maxHeight,
        )
    }
}

private const val MIN_IMAGE_PREVIEW_SCALE = 0.5f

private const val MAX_IMAGE_PREVIEW_SCALE = 3f
