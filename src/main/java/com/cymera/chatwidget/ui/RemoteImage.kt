/*
 * Shows images from a web URL or a content URI in Compose, plus a small round icon variant. Both
 * composables keep the bitmap in state keyed by the URL and fill it from a LaunchedEffect that
 * goes through a shared cache of up to 128 entries. On a cache miss, loadImageBitmap fetches and
 * decodes the image and returns null on any failure. RemoteImage turns the loading flag and the
 * bitmap into a spinner, a broken-image icon, or the image itself, while RemoteIconImage shows a
 * grey circle until its bitmap arrives.
 */
package com.cymera.chatwidget.ui

import android.content.Context
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.cymera.chatwidget.R
import com.cymera.chatwidget.ui.theme.LocalWidgetThemePalette
import com.cymera.chatwidget.ui.theme.WidgetThemePalette
import java.net.URL
import kotlin.io.use
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

/**
 * Gives RemoteImage its default for showBorder, so images have no border unless a caller asks for
 * one.
 */
fun remoteImageStyleState(): RemoteImageStyleState {
    return RemoteImageStyleState(false)
}

// Still loading shows a spinner; once loading finished without a bitmap the broken-image icon is shown.
internal fun remoteImagePlaceholderState(loaded: Boolean, language: String = "zh-CN"): RemoteImagePlaceholderState {
    // Once loading is done, reaching here means no bitmap came back, so the spinner is hidden and
    // the broken-image icon is shown, with no caption text.
    if (loaded) {
        return RemoteImagePlaceholderState(false, true, null)
    }
    return RemoteImagePlaceholderState(true, false, null)
}

@Composable
internal fun RemoteImage(
    imageUrl: String,
    modifier: Modifier = Modifier,
    maxWidth: Dp = 280.dp,
    maxHeight: Dp = 140.dp,
    showBorder: Boolean = remoteImageStyleState().showBorder,
    borderColor: Color = MaterialTheme.colorScheme.primary,
    contentScale: ContentScale = ContentScale.Fit,
    onClick: (() -> Unit)? = null,
) {
    val context = LocalContext.current
    val palette = LocalWidgetThemePalette.current
    // Keying remember on imageUrl resets both values when the URL changes, so a new image starts
    // from the spinner again instead of showing the old bitmap.
    var imageBitmap by remember(imageUrl) { mutableStateOf<ImageBitmap?>(null) }
    var loaded by remember(imageUrl) { mutableStateOf(false) }

    // A new imageUrl cancels this effect and starts it again. loaded becomes true even when the
    // result is null, which is how a failed load leads to the broken-image icon.
    LaunchedEffect(imageUrl) {
        imageBitmap = cachedRemoteImageBitmap(context, imageUrl)
        loaded = true
    }

    // The 24dp minimum keeps the spinner and the icon visible before any bitmap size is known. The
    // max bounds then cap the box at 280 by 140 dp by default.
    Box(
        modifier = modifier
            .defaultMinSize(minWidth = 24.dp, minHeight = 24.dp)
            .widthIn(max = maxWidth)
            .heightIn(max = maxHeight)
            .then(
                if (showBorder) {
                    Modifier.border(1.dp, borderColor, RoundedCornerShape(6.dp))
                } else {
                    Modifier
                },
            ),
        contentAlignment = Alignment.Center,
    ) {
        val bitmap = imageBitmap
        if (bitmap != null) {
            // With Crop, the image takes the box's exact size and is cropped to fill it. Other
            // scales keep the image within the same max bounds so it keeps its own proportions.
            val imageModifier = if (contentScale == ContentScale.Crop) {
                Modifier.matchParentSize()
            } else {
                Modifier
                    .widthIn(max = maxWidth)
                    .heightIn(max = maxHeight)
            }.let { baseModifier ->
                if (onClick != null && remoteImageClickEnabled(hasBitmap = true)) {
                    baseModifier.clickable(onClick = onClick)
                } else {
                    baseModifier
                }
            }
            Image(
                bitmap = bitmap,
                contentDescription = null,
                modifier = imageModifier,
                contentScale = contentScale,
            )
        } else {
            val language = LocalChatLanguage.current
            // Example: while loaded is false this yields the spinner only, and once loaded is true
            // with a null bitmap it yields the icon only.
            val placeholderState = remoteImagePlaceholderState(loaded = loaded, language = language)
            if (placeholderState.showLoadingIndicator) {
                CircularProgressIndicator(
                    modifier = Modifier.size(22.dp),
                    color = palette.active,
                    strokeWidth = 4.dp,
                )
            }
            if (placeholderState.showBrokenImageIcon) {
                Icon(
                    painter = painterResource(R.drawable.ic_ssc_broken_image_circle),
                    contentDescription = null,
                    modifier = Modifier.size(42.dp),
                    tint = Color(0xFFD9D9D9),
                )
            }
            placeholderState.text?.let {
                Text(
                    text = it,
                    style = MaterialTheme.typography.labelMedium,
                )
            }
        }
    }
}

@Composable
internal fun RemoteIconImage(
    imageUrl: String,
    modifier: Modifier = Modifier,
    size: Dp = 24.dp,
) {
    val context = LocalContext.current
    var imageBitmap by remember(imageUrl) { mutableStateOf<ImageBitmap?>(null) }

    // With an empty URL nothing is loaded, so the bitmap stays null and only the grey circle
    // shows.
    LaunchedEffect(imageUrl) {
        if (imageUrl.isNotEmpty()) {
            imageBitmap = cachedRemoteImageBitmap(context, imageUrl)
        }
    }

    // Clipping to CircleShape before the background makes both the grey fill and the cropped image
    // round.
    Box(
        modifier = modifier
            .size(size)
            .clip(CircleShape)
            .background(Color(0xFFCCCCCC), CircleShape),
        contentAlignment = Alignment.Center,
    ) {
        imageBitmap?.let {
            Image(
                bitmap = it,
                contentDescription = null,
                modifier = Modifier.size(size),
                contentScale = ContentScale.Crop,
            )
        }
    }
}

/**
 * The cache is keyed by URL and its value type allows null, so a failed decode can be held as a
 * null entry. SupervisorJob keeps one failed child from cancelling the others in this scope.
 */
private val remoteImageBitmapCache = RemoteResourceCache<ImageBitmap?>(
    maxEntries = 128,
    scope = CoroutineScope(SupervisorJob() + Dispatchers.IO),
)

private suspend fun cachedRemoteImageBitmap(context: Context, imageUrl: String): ImageBitmap? {
    return remoteImageBitmapCache.getOrLoad(imageUrl) {
        loadImageBitmap(context, imageUrl)
    }
}

/**
 * Any exception from parsing, network, resolver or decoding becomes null via runCatching.
 * decodeStream also returns null for data it cannot decode.
 */
private fun loadImageBitmap(context: Context, imageUrl: String): ImageBitmap? {
    return runCatching {
        // Only http and https go over the network. Every other string is parsed as a Uri and
        // opened through the ContentResolver, which may itself return a null stream.
        val bitmap = if (imageUrl.startsWith("http://") || imageUrl.startsWith("https://")) {
            URL(imageUrl).openStream().use(BitmapFactory::decodeStream)
        } else {
            context.contentResolver.openInputStream(Uri.parse(imageUrl))?.use(BitmapFactory::decodeStream)
        }
        bitmap?.asImageBitmap()
    }.getOrNull()
}

internal fun remoteImageClickEnabled(hasBitmap: Boolean): Boolean {
    return hasBitmap
}
