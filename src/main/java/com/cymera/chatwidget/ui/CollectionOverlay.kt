package com.cymera.chatwidget.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.cymera.chatwidget.domain.model.CollectionConfig

// Text-only overlay: builds a config that carries just the text and shows it as a survey.
@Composable
fun CollectionOverlay(
    text: String,
    modifier: Modifier = Modifier,
) {
    // Only notice is set; every other field keeps its default.
    val placeholderConfig =
        CollectionConfig(
            notice = text,
        )
    // Delegates to the config overload; the no-op onSubmit means anything submitted here is
    // discarded.
    CollectionOverlay(
        config = placeholderConfig,
        scene = "survey",
        onSubmit = { _, _ -> },
        modifier = modifier,
    )
}
