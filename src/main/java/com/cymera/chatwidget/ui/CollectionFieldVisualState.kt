/*
 * Visual state of one collection field: ARGB colors, optional error text and a length limit.
 */
package com.cymera.chatwidget.ui

data class CollectionFieldVisualState(
    val key: String,
    val backgroundColorArgb: Int,
    val borderColorArgb: Int,
    val errorText: String?,
    val maxLength: Int,
)
