/*
 * Holds like and unlike values together with a nullable current selection.
 */
package com.cymera.chatwidget.ui

data class TemplateLikeState(
    val like: String,
    val unlike: String,
    val selected: String?,
)
